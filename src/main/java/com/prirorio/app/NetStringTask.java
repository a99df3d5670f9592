package com.prirorio.app;

/**
 * Kinds 0, 2 and 3 and above go to Net, and kind 1 goes to MainActivity. The constructor takes
 * value before kind.
 */
public final class NetStringTask implements Runnable {
    public final int kind;
    public final String value;

    public NetStringTask(String value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    public void run() {
        switch (kind) {
            case 0:
                Net.$r8$lambda$_pwCc4EXFlk3bJdm0JcqjtTQBjg(value);
                break;
            case 1:
                MainActivity.$r8$lambda$vJ2HQzhjPeGx4A8zXCJk6vw3Lfg(value);
                break;
            case 2:
                Net.$r8$lambda$ViLxr97N1AImYBnVc6lezJ_EBmM(value);
                break;
            default:
                Net.$r8$lambda$_sYqR5dwmkCKvQ5K6yZpAgTAH6A(value);
                break;
        }
    }
}
