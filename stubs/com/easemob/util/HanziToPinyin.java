// Stand-in for the chat SDK's HanziToPinyin: splits a name into Latin runs and Chinese characters, read through pinyin4j.
package com.easemob.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.util.ArrayList;

public class HanziToPinyin {

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		public int type;
		public String source;
		public String target;

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private static final HanziToPinyin INSTANCE = new HanziToPinyin();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static HanziToPinyin getInstance() {
		return INSTANCE;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null) {
			return tokens;
		}
		StringBuilder run = new StringBuilder();
		for (char c : input.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				readings = null;
			}
			if (readings != null && readings.length > 0) {
				addRun(tokens, run);
				tokens.add(new Token(Token.PINYIN, String.valueOf(c), readings[0]));
			} else if (c < 128 && !Character.isWhitespace(c)) {
				run.append(c);
			} else {
				addRun(tokens, run);
				if (!Character.isWhitespace(c)) {
					tokens.add(new Token(Token.UNKNOWN, String.valueOf(c), String.valueOf(c)));
				}
			}
		}
		addRun(tokens, run);
		return tokens;
	}

	private static void addRun(ArrayList<Token> tokens, StringBuilder run) {
		if (run.length() > 0) {
			tokens.add(new Token(Token.LATIN, run.toString(), run.toString()));
			run.setLength(0);
		}
	}
}
