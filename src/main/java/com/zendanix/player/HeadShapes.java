/*
 * Stores seven head shape display names in a shared constant array.
 */
package com.zendanix.player;

public final class HeadShapes {
    public static final String[] NAMES = {"Bloques", "Redonda", "Cilindrica suave",
        "Hexagonal", "Octagonal", "Rombo", "Robot"};

    private HeadShapes() {
    }
}
