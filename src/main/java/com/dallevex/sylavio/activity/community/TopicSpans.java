/*
 * Builds and edits text in which topics show as clickable TopicSpan ranges. A tap on a span opens
 * MTopicDetailActivity with the topic id as "articleGroupId". topicSpan and appendTopics turn
 * topics into "#title#" spans. parseLinks turns anchor tags whose href carries a topic id into
 * spans, and toHtml writes spans back out as such anchors. The remaining helpers insert, replace,
 * delete or detect spans inside a range of editor text.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.sylavio.model.entity.community.MTopic;
import com.sylavio.util.StringUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicSpans {

    public static class TopicSpan extends ClickableSpan {

        private Context context;

        private long topicId;

        public TopicSpan(Context context, long topicId) {
            this.context = context;
            this.topicId = topicId;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Topic text is drawn in one fixed color and without the default link underline.
            ds.setColor(Color.parseColor("#80C26A"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (context == null) {
                return;
            }
            Intent intent = new Intent(context, MTopicDetailActivity.class);
            intent.putExtra("articleGroupId", topicId);
            context.startActivity(intent);
        }
    }

    public static CharSequence topicSpan(Context context, MTopic topic) {
        // Returns null when there is no topic or no title, so callers must check the result before
        // using it.
        if (topic == null || StringUtil.isEmpty(topic.title)) {
            return null;
        }
        TopicSpan span = new TopicSpan(context, topic.id);
        // The span covers the whole text including both "#" marks; the title "Cats" becomes
        // "#Cats#", with a span over 0..6.
        String topicText = "#" + topic.title + "#";
        SpannableString topicTitle = new SpannableString(topicText);
        topicTitle.setSpan(span, 0, topicText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return topicTitle;
    }

    public static void appendTopics(Context context, TextView titleView, List<MTopic> topics) {
        if (titleView == null || topics == null || topics.size() == 0) {
            return;
        }
        for (MTopic topic : topics) {
            CharSequence topicTitle = topicSpan(context, topic);
            if (topicTitle != null) {
                titleView.append(" ");
                titleView.append(topicTitle);
            }
        }

        // Without LinkMovementMethod the TextView ignores taps on ClickableSpans, so the topics
        // would not respond.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static CharSequence parseLinks(Context context, String input, boolean... plainText) {
        if (StringUtil.isEmpty(input)) {
            return input;
        }
        // The non-greedy pattern matches each anchor on its own. Text between matches is copied
        // unchanged, and index marks the end of the last match.
        Matcher mat = Pattern.compile("<a [^>]*?>.*?</a>").matcher(input);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int index = 0;
        while (mat.find()) {
            ssb.append(input.substring(index, mat.start()));
            index = mat.end();
            String linkString = mat.group();
            String ctn = null;
            int topicId = -1;
            // A single-pass loop, so break can abandon parsing of a malformed anchor and skip to
            // the checks below.
            do {
                int contentStart = linkString.indexOf(">");
                int contentEnd = linkString.indexOf("</a>");
                if (contentStart <= 0 || contentEnd <= 0 || contentEnd <= contentStart) {
                    break;
                }
                // The link text is what lies between the first ">" and "</a>".
                ctn = linkString.substring(contentStart + 1, contentEnd);

                String idPre = "href=\"selbezo://800/";
                String idPos = "\">";
                int preStart = linkString.indexOf(idPre);
                int posStart = linkString.indexOf(idPos);
                if (preStart > 0 && posStart > 0 && posStart > preStart) {
                    String idString = linkString.substring(preStart + idPre.length(), posStart);
                    try {
                        topicId = Integer.valueOf(idString.trim());
                    } catch (Exception ex) {
                    }
                }
            } while (false);
            if (ctn == null) {
                // An anchor whose text could not be found is dropped entirely, since index has
                // already moved past it.
                continue;
            }
            // Anchors without a valid id, or any anchor when the optional first plainText flag is
            // true, are reduced to their text.
            if (topicId < 0 || (plainText.length >= 1 && plainText[0])) {
                ssb.append(ctn);
            } else {
                TopicSpan span = new TopicSpan(context, topicId);
                SpannableString topicSpannable = new SpannableString(ctn);
                topicSpannable.setSpan(span, 0, ctn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(topicSpannable);
            }
        }
        // Copies whatever follows the last anchor, or the whole input when there was none.
        ssb.append(input.substring(index, input.length()));
        return ssb;
    }

    public static CharSequence toHtml(CharSequence content) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString spannableString = new SpannableString(content);
        int i = 0;
        TopicSpan[] spans = spannableString.getSpans(0, spannableString.length(), TopicSpan.class);
        if (spans != null && spans.length > 0) {
            // Spans are sorted by start offset so that the text between them can be copied in one
            // forward pass.
            sortByStart(spannableString, spans);
            for (TopicSpan span : spans) {
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                ssb.append(content.subSequence(i, start));
                ssb.append(String.format("<a href=\"selbezo://800/%d\">%s</a>", span.topicId, content.subSequence(start, end)));
                i = end;
            }
        }
        ssb.append(content.subSequence(i, content.length()));
        return ssb;
    }

    public static CharSequence insertTopic(Context context, CharSequence content, int start, int end, MTopic topic) {
        if (content == null) {
            return null;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        CharSequence cs = topicSpan(context, topic);
        // A start outside the content appends the topic at the end. When end equals start the
        // topic is inserted; when end is after start it replaces that range, with end clamped to
        // the length, so start 3 and end 20 on 10 characters replace 3..10. When end is before
        // start the content is returned unchanged.
        if (start < 0 || start >= content.length()) {
            ssb.append(cs);
        } else {
            if (end == start) {
                ssb.insert(start, cs);
            } else if (end > start) {
                ssb.replace(start, end > content.length() ? content.length() : end, cs);
            }
        }
        return ssb;
    }

    public static CharSequence replaceSpansWithTopic(Context context, CharSequence content, MTopic topic) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString spannableString = new SpannableString(content);
        int i = 0;
        TopicSpan[] spans = spannableString.getSpans(0, spannableString.length(), TopicSpan.class);
        if (spans != null && spans.length > 0) {
            sortByStart(spannableString, spans);
            // Every existing topic span is replaced by the span of the given topic. The text
            // around the spans is kept.
            for (TopicSpan span : spans) {
                int start = spannableString.getSpanStart(span);
                int end = spannableString.getSpanEnd(span);
                ssb.append(spannableString.subSequence(i, start));
                ssb.append(topicSpan(context, topic));
                i = end;
            }
        }
        ssb.append(content.subSequence(i, content.length()));
        return ssb;
    }

    public static CharSequence removeSpans(CharSequence content, int start, int end) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString spannableString = new SpannableString(content);
        int i = start;
        int j = end;
        TopicSpan[] spans = spannableString.getSpans(start, end, TopicSpan.class);
        if (spans != null && spans.length > 0) {
            // The deleted range grows to take in every span that getSpans reports for it, so no
            // topic is left half removed. With a span over 4..9, deleting 6..7 removes 4..9.
            for (TopicSpan span : spans) {
                int tStart = spannableString.getSpanStart(span);
                int tEnd = spannableString.getSpanEnd(span);
                if (tStart < i) {
                    i = tStart;
                }

                if (tEnd > j) {
                    j = tEnd;
                }
            }
        }
        ssb.append(content.subSequence(0, i));
        ssb.append(content.subSequence(j, content.length()));
        return ssb;
    }


    public static boolean hasSpanIn(CharSequence content, int start, int end) {
        if (content == null || end < start) {
            return false;
        }
        SpannableString spannableString = new SpannableString(content);
        TopicSpan[] spans = spannableString.getSpans(start, end, TopicSpan.class);
        int count = 0;
        if (spans != null && spans.length > 0) {
            for (TopicSpan span : spans) {
                int tStart = spannableString.getSpanStart(span);
                int tEnd = spannableString.getSpanEnd(span);
                // Requires a real overlap, because getSpans can also report spans that only touch
                // the range. With a span over 4..9, the range 9..12 gives false, while an empty
                // range at 6 gives true.
                if (start < tEnd && end > tStart) {
                    count++;
                }
            }
        }
        return count > 0;
    }

    private static void sortByStart(final Spanned text, TopicSpan[] spans) {
        Arrays.sort(spans, new Comparator<TopicSpan>() {
            @Override
            public int compare(TopicSpan a, TopicSpan b) {
                // Subtracting the offsets cannot overflow, because both are positions within the
                // same text.
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
    }
}
