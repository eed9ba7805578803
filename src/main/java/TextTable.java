import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import game.ui.TextSource;

/**
 * The game's texts in six languages, looked up by number: one plain UTF-8 table per language
 * in /lang/, a text per line, the line number being the text's id.
 */
public class TextTable implements TextSource {
	private static final String[] LANGUAGES = { "de", "en", "fr", "it", "es", "tr" };
	private String[] texts;

	public String getText(int id) {
		return texts[id];
	}

	/** Loads the table of language 0-5 (Deutsch ... Türkçe) and keeps the choice for the save. */
	public void select(int language) {
		Vector lines = new Vector();
		try {
			// language must be 0-5, or the index into LANGUAGES throws.
			InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/lang/" + LANGUAGES[language] + ".txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			// A line is kept only once its '\n' is read, so the last text also needs a newline; a
			// '\r' stays in the text.
			for (int c; (c = in.read()) != -1;) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After an IOException the lines read so far still become the table.
		texts = new String[lines.size()];
		lines.copyInto(texts);
		GameSave.language = language;
	}
}
