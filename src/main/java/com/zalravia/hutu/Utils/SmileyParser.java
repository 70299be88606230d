/*
 * Shows emoticon text such as "[微笑]" as images. The constructor maps each text to the drawable at
 * the same index and compiles one alternation pattern of all texts. addSmileySpans then places an
 * ImageSpan over every match while leaving the text itself in place. init must run before
 * getInstance returns anything other than null.
 */
package com.zalravia.hutu.Utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.zalravia.hutu.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情文本（如"[微笑]"）换成表情图片
 */
public class SmileyParser {
	private static SmileyParser sInstance;

	/** 表情文本，与mSmileyResIds一一对应，也是表情面板的顺序 */
	public static final String[] mSmileyTexts = { "[微笑]", "[大笑]", "[害羞]", "[调皮]", "[惊讶]", "[流泪]",
			"[生气]", "[酷]", "[亲亲]", "[爱心]", "[晕]", "[再见]" };

	/**
	 * The constructor indexes this array with each position of mSmileyTexts, so both arrays must
	 * keep the same length and order.
	 */
	public static final int[] mSmileyResIds = { R.drawable.smiley_0, R.drawable.smiley_1, R.drawable.smiley_2,
			R.drawable.smiley_3, R.drawable.smiley_4, R.drawable.smiley_5, R.drawable.smiley_6,
			R.drawable.smiley_7, R.drawable.smiley_8, R.drawable.smiley_9, R.drawable.smiley_10,
			R.drawable.smiley_11 };

	/**
	 * Kept to build each ImageSpan, so it lives as long as the singleton.
	 */
	private final Context mContext;
	private final Pattern mPattern;
	private final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();

	public static void init(Context context) {
		sInstance = new SmileyParser(context);
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private SmileyParser(Context context) {
		mContext = context;
		StringBuilder patternString = new StringBuilder();
		for (int i = 0; i < mSmileyTexts.length; i++) {
			mSmileyToRes.put(mSmileyTexts[i], mSmileyResIds[i]);
			if (i > 0)
				patternString.append('|');
			// Quoting is required because '[' and ']' are regex metacharacters; unquoted, "[微笑]"
			// would match a single character.
			patternString.append(Pattern.quote(mSmileyTexts[i]));
		}
		mPattern = Pattern.compile(patternString.toString());
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = mPattern.matcher(text);
		// Matches are found left to right without overlap; for "hi[微笑]" the span covers indexes 2
		// to 6.
		while (matcher.find()) {
			builder.setSpan(new ImageSpan(mContext, mSmileyToRes.get(matcher.group())), matcher.start(),
					matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
