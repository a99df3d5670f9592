package com.prirorio.app;

import android.view.MotionEvent;
import android.view.View;

public final /* synthetic */ class CallActivity$$ExternalSyntheticLambda21 implements View.OnTouchListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ CallActivity$$ExternalSyntheticLambda21(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // One listener class serves three screens. classId 0 needs f$0 to be a float array, 1 a
        // ChatActivity, and any other value a MainActivity. A mismatched target throws
        // ClassCastException on the first touch.
        switch (this.$r8$classId) {
            case 0:
                return CallActivity.$r8$lambda$fVKLLLUYfS_AqLckOq4sYffaBcM((float[]) this.f$0, view, motionEvent);
            case 1:
                return ChatActivity.$r8$lambda$VSmJi632_u4HOf00wFIXgjCvj5Q((ChatActivity) this.f$0, view, motionEvent);
            default:
                return MainActivity.$r8$lambda$eIENpP84q_KfGkdb2PmcpnwzeuY((MainActivity) this.f$0, view, motionEvent);
        }
    }
}
