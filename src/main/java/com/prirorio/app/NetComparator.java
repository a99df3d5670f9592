/*
 * Picks one of four ordering functions by kind and casts both operands to that function's element
 * type. One instance must therefore only compare elements of that type.
 */
package com.prirorio.app;

import java.util.Comparator;

import org.json.JSONObject;

public final class NetComparator implements Comparator {
    public final int kind;

    public NetComparator(int kind) {
        this.kind = kind;
    }

    public final int compare(Object lhs, Object rhs) {
        switch (kind) {
            case 0:
                return Net.byHealth((String) lhs, (String) rhs);
            case 1:
                return ChatsWidgetService.Factory.newerFirst((ChatsWidgetService.Item) lhs, (ChatsWidgetService.Item) rhs);
            case 2:
                return MainActivity.newestFirst((long[]) lhs, (long[]) rhs);
            // Any kind other than 0, 1 or 2 compares JSON objects with PublicActivity.byMembers.
            default:
                return PublicActivity.byMembers((JSONObject) lhs, (JSONObject) rhs);
        }
    }
}
