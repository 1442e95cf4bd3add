import javax.microedition.lcdui.Graphics;

// The name field of the high-score entry: multi-tap letters from the keypad keys that GameScreen records,
// the right soft key deletes the last letter.
public final class TextInputField {
    /**
     * The index is the digit. Each list ends with its digit, so key 7 cycles P, Q, R, S, 7 and key
     * 1 gives only 1.
     */
    static final String[] keyLetters = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    public boolean active;
    private boolean enabled;
    private int fontIndex;
    private int maxLength;
    private int width;
    private int height;
    private int backColor;
    private int textColor;
    private StringBuffer text = new StringBuffer();
    private int lastKey = -1;
    private int tapIndex;

    // GameScreen's call fixes the arguments; the field uses the font, the length and, in configure, the size and colours
    TextInputField(GameScreen screen, int fontIndex, boolean numeric, int maxLength, String title, String initial,
            boolean password, boolean wrap) {
        this.fontIndex = fontIndex;
        this.maxLength = maxLength;
    }

    final void configure(int width, int height, int backColor, int textColor, boolean framed) {
        this.width = width;
        this.height = height;
        this.backColor = backColor;
        this.textColor = textColor;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    final void setText(String s) {
        // Resets lastKey, so the first digit after new text appends a letter instead of cycling
        // one.
        text = new StringBuffer(s);
        lastKey = -1;
    }

    final String getText() {
        return text.toString();
    }

    final void paint(Graphics g, int x, int y) {
        g.setColor(backColor);
        g.fillRect(x, y, width, height);
        BitmapFont font = GameScreen.fonts[fontIndex];
        int textWidth = font.measureText(getText());
        // Centres the text in the field. The caret sits 2 pixels past its end.
        int textX = x + (width - textWidth) / 2;
        font.drawString(g, getText(), textX, y + 1, Graphics.TOP | Graphics.LEFT, false);
        // The caret shows while bit 512 of the clock is clear, so it blinks on and off every 512
        // clock units.
        if ((GameUtils.now() & 512) == 0) {
            g.setColor(textColor);
            g.fillRect(textX + textWidth + 2, y + 2, 1, height - 4);
        }
    }

    // a digit key adds its first letter, the same key again within 400 ms moves on to its next letter
    final void update() {
        if (!active || !enabled) {
            return;
        }
        int keys = GameScreen.keysNew;
        // Bit 0x400 is the right soft key. Deleting a letter resets lastKey, so the next digit
        // appends.
        if ((keys & 0x400) != 0 && text.length() > 0) {
            text.setLength(text.length() - 1);
            lastKey = -1;
        }
        for (int key = 0; key < 10; key++) {
            // Digit d is bit d + 12 of keysNew, so '2' is 1 << 14.
            if ((keys & (1 << (key + 12))) != 0) {
                String letters = keyLetters[key];
                // Bit 0x1000000 marks the same key again within 400 ms. A letter cycles only if
                // that key is also the last one typed, so '2', '2' gives B.
                if ((keys & 0x1000000) != 0 && key == lastKey && text.length() > 0) {
                    // Wraps round: on "ABC2" the index goes 2 (C), 3 (2), then (3 + 1) % 4 = 0
                    // (A).
                    tapIndex = (tapIndex + 1) % letters.length();
                    text.setCharAt(text.length() - 1, letters.charAt(tapIndex));
                } else if (text.length() < maxLength) {
                    tapIndex = 0;
                    text.append(letters.charAt(0));
                } else {
                    continue; // the field is full: this key does not take over the last letter
                }
                lastKey = key;
            }
        }
        // Clears the shared presses after reading them. Anything reading keysNew later in the
        // frame sees none.
        GameScreen.keysNew = 0;
    }
}
