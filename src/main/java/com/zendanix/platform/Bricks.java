/*
 * Formats non-negative balances as short strings with a K, M, B, T or Qa suffix, keeping at most
 * one decimal.
 */
package com.zendanix.platform;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Bricks {
    public static final long MAX = 9_000_000_000_000_000L;
    private Bricks() {}
    public static String format(long value) {
        // Values outside 0 to MAX are rejected rather than formatted.
        if (value < 0 || value > MAX) throw new IllegalArgumentException("Saldo fuera de rango");
        long unit = 1; String suffix = "";
        if (value >= 1_000_000_000_000_000L) { unit = 1_000_000_000_000_000L; suffix = "Qa"; }
        else if (value >= 1_000_000_000_000L) { unit = 1_000_000_000_000L; suffix = "T"; }
        else if (value >= 1_000_000_000L) { unit = 1_000_000_000L; suffix = "B"; }
        else if (value >= 1_000_000L) { unit = 1_000_000L; suffix = "M"; }
        else if (value >= 1_000L) { unit = 1_000L; suffix = "K"; }
        // Truncates to one decimal, then drops a trailing ".0". Example: 1_550_000 gives "1.5M",
        // 999_999 gives "999.9K" and 1_000 gives "1K".
        return BigDecimal.valueOf(value).divide(BigDecimal.valueOf(unit), 1, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString() + suffix;
    }
}
