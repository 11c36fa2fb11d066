package Font;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;

public class Text {
    private static final Texture fontText = new Texture("textset.png");

    public void draw(String text, int x, int y, Batch batch) {
        long time = System.currentTimeMillis();
        text = text.toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Letters come from the top row starting one cell in, so 'c' reads from x=48; digits
            // come from the second row, so '5' reads from x=80. A space or other character below '0'
            // draws nothing and leaves its cell blank.
            if (ch >= 'a') {
                batch.draw(fontText, x + i * 16, y + (int)(Math.sin(time * 0.01 + i + y) * 4), (ch - 'a' + 1) * 16, 0, 16, 16);
            } else if (ch >= '0') {
                batch.draw(fontText, x + i * 16, y + (int)(Math.sin(time * 0.01 + i + y) * 4), (ch - '0') * 16, 16, 16, 16);
            }
        }
    }
}
