package net.lorletix.battlepass.core.gui;

/** Slot index helpers for chest menus (9 columns, row-major, slot 0 top-left). */
public final class Slots {

    private Slots() {
    }

    /** The slots inside the border: rows 1..rows-2, columns 1..7. */
    public static int[] inner(int rows) {
        int height = Math.max(0, rows - 2);
        int[] slots = new int[height * 7];
        int i = 0;
        for (int row = 1; row <= height; row++) {
            for (int col = 1; col <= 7; col++) {
                slots[i++] = row * 9 + col;
            }
        }
        return slots;
    }

    /** The nine slots of one row. */
    public static int[] row(int row) {
        int[] slots = new int[9];
        for (int col = 0; col < 9; col++) {
            slots[col] = row * 9 + col;
        }
        return slots;
    }

    /** Every slot of a menu of the given height. */
    public static int[] all(int rows) {
        int[] slots = new int[rows * 9];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        return slots;
    }

    /** An inclusive range such as "9-44", or a single slot. */
    public static int[] parse(String spec) {
        String text = spec.trim();
        int dash = text.indexOf('-');
        if (dash < 0) {
            return new int[] {Integer.parseInt(text)};
        }
        int from = Integer.parseInt(text.substring(0, dash).trim());
        int to = Integer.parseInt(text.substring(dash + 1).trim());
        int[] slots = new int[to - from + 1];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = from + i;
        }
        return slots;
    }
}
