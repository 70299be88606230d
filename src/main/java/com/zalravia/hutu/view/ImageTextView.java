/*
 * A RelativeLayout that inflates image_text_view into itself and offers setters for its image and
 * text. Both constructors call initUI first, which fills iv and tv. The XML constructor then reads
 * the image and text attributes of the ImageTextView styleable and applies them.
 */
package com.zalravia.hutu.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravia.hutu.R;

public class ImageTextView extends RelativeLayout {
	private ImageView iv;
	private TextView tv;

	@SuppressLint("Recycle")
	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 加载布局
		initUI(context);
		// 获取使用控件的时候配置的属性值
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImageTextView);
		// An attribute missing from the XML comes back null and is passed on as null, leaving the
		// image empty or the text blank.
		Drawable image = a.getDrawable(R.styleable.ImageTextView_image);
		String text = a.getString(R.styleable.ImageTextView_text);
		setImage(image);
		setText(text);

	}

	public ImageTextView(Context context) {
		super(context);
		initUI(context);
	}

	/**
	 * 初始化布局
	 * 
	 * @param context
	 */
	private void initUI(Context context) {
		// 加载布局，转化为View对象
		View view = View.inflate(context, R.layout.image_text_view, null);
		addView(view);
		iv = (ImageView) view.findViewById(R.id.iv);
		tv = (TextView) view.findViewById(R.id.tv);
	}

	/**
	 * 给外界暴露设置图片的方法
	 * 
	 * @param drawable
	 */
	public void setImage(Drawable drawable) {
		iv.setImageDrawable(drawable);
	}

	/**
	 * 给外界暴露设置文字的方法
	 * 
	 * @param string
	 */
	public void setText(String string) {
		tv.setText(string);
	}
}
