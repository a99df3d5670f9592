package com.prirorio.app;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * kind picks the element type being ordered, so sorting elements of another type throws
 * ClassCastException. Kind 3 and above compares JSONObjects.
 */
public final class NetComparator implements Comparator {
    public final int kind;

    public NetComparator(int kind) {
        this.kind = kind;
    }

    public final int compare(Object lhs, Object rhs) {
        switch (kind) {
            case 0:
                return Net.$r8$lambda$XbM9wbESjue6CsJLQ35BxKLu2lg((String) lhs, (String) rhs);
            case 1:
                return ChatsWidgetService.Factory.$r8$lambda$Rl9an2g7mB8Dem7PdcJZaS4IyLU((ChatsWidgetService.Item) lhs, (ChatsWidgetService.Item) rhs);
            case 2:
                return MainActivity.$r8$lambda$9N13PyBg74z3SqJKSNLe2_iCLUs((long[]) lhs, (long[]) rhs);
            default:
                return PublicActivity.$r8$lambda$ieOsZyWP5m5jOrG3yy1Q1PJ9ji8((JSONObject) lhs, (JSONObject) rhs);
        }
    }
}
