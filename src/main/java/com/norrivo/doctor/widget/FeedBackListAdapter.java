/*
 * Shows each Feedback as a list row with the user's suggestion and its time, plus a reply block
 * when a reply exists. Rows are recycled through a holder kept in each view's tag, so setHolder
 * must set the reply block's visibility on every bind.
 */
package com.norrivo.doctor.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrivo.doctor.R;
import com.norrivo.doctor.entity.Feedback;
import com.znisea.commons.util.StringUtil;
import com.znisea.commons.widget.AbstractAdapter;

import java.util.List;

/**
 * 意见反馈页adapter
 */
public class FeedBackListAdapter extends AbstractAdapter<Feedback> {

    public FeedBackListAdapter(Context context, List<Feedback> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedbackHolder feedbackHolder;
        // Only a fresh row is inflated and given a holder; a recycled row reuses the holder found
        // in its tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_feedback, null);
            feedbackHolder = new FeedbackHolder(convertView);
            convertView.setTag(feedbackHolder);
        } else {
            feedbackHolder = (FeedbackHolder) convertView.getTag();
        }
        feedbackHolder.setHolder(get(position));
        return convertView;
    }

    class FeedbackHolder extends AbstractHolder {
        TextView content;
        TextView feedbackTime;
        View responseView;
        TextView responseContent;
        TextView responseTime;

        public FeedbackHolder(View view) {
            super(view);
            content = (TextView) view.findViewById(R.id.activity_feedback_content);
            responseContent = (TextView) view.findViewById(R.id.activity_feedback_response_content);
            feedbackTime = (TextView) view.findViewById(R.id.activity_feedback_time);
            responseTime = (TextView) view.findViewById(R.id.activity_feedback_response_time);
            responseView = view.findViewById(R.id.activity_feedback_response);
        }

        @Override
        public void setHolder(Feedback feedback) {
            content.setText(feedback.getSuggest());
            // The creation time string is shown as stored, without DateUtil formatting.
            feedbackTime.setText(feedback.getCreatetime());

            // Without a non-empty reply, the whole reply block is hidden with GONE. The else
            // branch matters because a recycled row may still show the block from an earlier item.
            if (StringUtil.isNotEmpty(feedback.getReply())) {
                responseView.setVisibility(View.VISIBLE);
                responseContent.setText(feedback.getReply());
                responseTime.setText(feedback.getReplytime());
            } else {
                responseView.setVisibility(View.GONE);
            }

        }
    }
}
