package com.renrerix.remotecontrol;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;

/**
 * Consumer IR transmitter. Generates timing arrays for standard protocols
 * (NEC, Samsung-style).
 */
public class Ir {

    public static boolean hasEmitter(Context ctx) {
        try {
            ConsumerIrManager m = (ConsumerIrManager) ctx.getSystemService(Context.CONSUMER_IR_SERVICE);
            return m != null && m.hasIrEmitter();
        } catch (Exception e) {
            return false;
        }
    }

    /** Transmit a raw pattern at the given carrier frequency (durations in µs). */
    public static void transmit(Context ctx, int carrierHz, int[] pattern) {
        try {
            ConsumerIrManager m = (ConsumerIrManager) ctx.getSystemService(Context.CONSUMER_IR_SERVICE);
            if (m != null && m.hasIrEmitter() && pattern != null && pattern.length > 0)
                m.transmit(carrierHz, pattern);
        } catch (Exception ignored) {
        }
    }

    // ---- NEC frame builder ----
    // 32 bits LSB-first after a 9 ms / 4.5 ms lead.

    /** NEC code for {@code addr}/{@code cmd} (standard 8-bit addr + complement). */
    public static int[] nec(int addr, int cmd) {
        return buildLsb(9000, 4500, new int[]{ addr & 0xFF, (~addr) & 0xFF,
                cmd & 0xFF, (~cmd) & 0xFF });
    }

    /** NEC Extended (16-bit addressing): addr lo, addr hi, cmd, ~cmd. */
    public static int[] necExt(int addr, int cmd) {
        return buildLsb(9000, 4500, new int[]{ addr & 0xFF, (addr >> 8) & 0xFF,
                cmd & 0xFF, (~cmd) & 0xFF });
    }

    // ---- Samsung builder (NEC bit timing, 4.5 ms / 4.5 ms lead) ----
    // 4 bytes: dev, dev, cmd, ~cmd.
    public static int[] samsung(int dev, int cmd) {
        return buildLsb(4500, 4500, new int[]{ dev & 0xFF, dev & 0xFF,
                cmd & 0xFF, (~cmd) & 0xFF });
    }

    private static int[] buildLsb(int leadMark, int leadSpace, int[] bytes) {
        int ONE_SPACE = 1690, ZERO_SPACE = 560;
        ArrayList<Integer> v = new ArrayList<>();
        v.add(leadMark);
        v.add(leadSpace);
        for (int b : bytes) {
            for (int i = 0; i < 8; i++) {
                v.add(560);
                int n = (b >> i) & 1;
                v.add(n == 1 ? ONE_SPACE : ZERO_SPACE);
            }
        }
        v.add(560);
        int[] out = new int[v.size()];
        for (int i = 0; i < out.length; i++) out[i] = v.get(i);
        return out;
    }
}
