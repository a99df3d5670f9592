/*
 * Runs one argument-free static call chosen by kind. The calls cover Net loops, rotation checks,
 * announcing and flushing, DevSec sign-out and refresh, LanMesh serving, listening and beacons,
 * PageActivity wall-colour steps and Tor polling. Any kind outside 0 to 11 runs
 * WifiDirect.serveIncoming. Kind is the only state an instance holds.
 */
package com.prirorio.app;

public final class NetVoidTask implements Runnable {
    public final int kind;

    public NetVoidTask(int kind) {
        this.kind = kind;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.loop();
                break;
            case 1:
                DevSec.signOut();
                break;
            case 2:
                DevSec.refresh();
                break;
            case 3:
                LanMesh.serve();
                break;
            case 4:
                LanMesh.listen();
                break;
            case 5:
                LanMesh.beacon();
                break;
            case 6:
                Net.checkRotation();
                break;
            case 7:
                Net.announce();
                break;
            case 8:
                Net.flush();
                break;
            case 9:
                PageActivity.beforeWallColor1();
                break;
            case 10:
                PageActivity.beforeWallColor2();
                break;
            case 11:
                Tor.pollLoop();
                break;
            default:
                WifiDirect.serveIncoming();
                break;
        }
    }
}
