/*
 * Builds a reply line in a SpannableStringBuilder in which each nickname is a ClickableSpan that
 * reports its user id and name to one listener. The spans read the colour and listener fields when
 * drawn or tapped rather than copying them, so later setter calls also reach text that is already
 * set.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text of a reply, "回复 name：content" or "author 回复 name：content", whose names can be tapped.
 */
public class CommentReplyTextView extends TextView {

	private int nicknameColor = Color.BLUE;
	private OnNicknameClickListener onNicknameClickListener;

	public CommentReplyTextView(Context context) {
		super(context);
	}

	public CommentReplyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNicknameColor(int color) {
		this.nicknameColor = color;
	}

	public void setOnNicknameClickListener(OnNicknameClickListener listener) {
		this.onNicknameClickListener = listener;
	}

	/**
	 * A null nickname leaves the author out, so the text starts with "回复".
	 */
	public void setReplyText(long userId, String nickname, long beUserId, String beNickname, String content) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (nickname != null) {
			appendNickname(builder, userId, nickname);
			builder.append(" ");
		}
		builder.append("回复 ");
		appendNickname(builder, beUserId, beNickname);
		builder.append("：");
		if (content != null) {
			builder.append(content);
		}
		// LinkMovementMethod routes taps on the ClickableSpan ranges to onClick; without it the
		// names would not react.
		setMovementMethod(LinkMovementMethod.getInstance());
		setText(builder);
	}

	private void appendNickname(SpannableStringBuilder builder, final long id, final String nickname) {
		// The span covers exactly the appended name, from this offset to the builder's new length.
		int start = builder.length();
		builder.append(nickname == null ? "" : nickname);
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// The listener is looked up on each tap, so one set after the text still applies;
				// the id and name are fixed per span.
				if (onNicknameClickListener != null) {
					onNicknameClickListener.onNicknameClick(id, nickname);
				}
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				// Overriding the draw state replaces the default link look: nicknameColor instead
				// of the link colour, and no underline.
				ds.setColor(nicknameColor);
				ds.setUnderlineText(false);
			}
		}, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public interface OnNicknameClickListener {
		public void onNicknameClick(long id, String nickname);
	}
}
