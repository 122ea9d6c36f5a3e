/*
 * Fills each conversation row from a ConversationHeader: the patient's name, stage, age and
 * badges, the last message and its time, an unread bubble and the avatar. getView recycles row
 * views and keeps a holder in each view's tag. Because of that, setHolder must reset every view it
 * touches, or a reused row keeps the previous item's state. Avatars are loaded through the
 * LoadImgTask the caller passes in.
 */
package com.norrivo.doctor.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrivo.doctor.R;
import com.norrivo.doctor.constant.WebParams;
import com.norrivo.doctor.entity.ClientAccount;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.util.DateUtil;
import com.znisea.commons.LoadImgTask;
import com.znisea.commons.util.StringUtil;
import com.znisea.commons.widget.AbstractAdapter;

import java.util.List;

/**
 * 会话列表页adapter
 */
public class ConversationListAdapter extends AbstractAdapter<ConversationHeader> {

    /**
     * Supplied by the caller and used here only to load avatars into the head view.
     */
    private LoadImgTask loadImgTask;

    public ConversationListAdapter(Context context, List<ConversationHeader> datas, LoadImgTask loadImgTask) {
        super(context, datas);
        this.loadImgTask = loadImgTask;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationHolder holder;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // holder is stored as the tag for later calls.
        if (null == convertView) {
            convertView = View.inflate(this.context, R.layout.list_item_conversation, null);
            holder = new ConversationHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ConversationHolder) convertView.getTag();
        }

        holder.setHolder(get(position));

        return convertView;
    }

    private class ConversationHolder extends AbstractHolder {

        ImageView headView;
        TextView unReadView;
        TextView usernameView;
        TextView stateView;
        TextView ageView;
        ImageView exclusiveView;
        ImageView clinicView;
        TextView contentView;
        TextView timeView;

        private ConversationHolder(View view) {
            super(view);

            headView = (ImageView) view.findViewById(R.id.conversation_list_head);
            unReadView = (TextView) view.findViewById(R.id.conversation_list_unread);
            usernameView = (TextView) view.findViewById(R.id.conversation_list_username);
            stateView = (TextView) view.findViewById(R.id.conversation_list_state);
            ageView = (TextView) view.findViewById(R.id.conversation_list_age);
            exclusiveView = (ImageView) view.findViewById(R.id.conversation_list_exclusive);
            clinicView = (ImageView) view.findViewById(R.id.conversation_list_clinic);
            contentView = (TextView) view.findViewById(R.id.conversation_list_content);
            timeView = (TextView) view.findViewById(R.id.conversation_list_time);
        }

        @Override
        public void setHolder(ConversationHeader conversationHeader) {
            ClientAccount user = conversationHeader.getPatient();
            usernameView.setText(user.getRealname());
            stateView.setText(user.getPeriod());
            // The client_age string resource is used as a format pattern that receives the age.
            ageView.setText(String.format(context.getString(R.string.client_age), user.getAge()));
            // A flag equal to 1 shows the badge; any other value hides it with INVISIBLE, which
            // keeps its layout space. The same rule applies to the clinic badge below.
            exclusiveView.setVisibility(user.getExclusive() == 1 ? View.VISIBLE : View.INVISIBLE);
            clinicView.setVisibility(user.getClinic() == 1 ? View.VISIBLE : View.INVISIBLE);
            contentView.setText(conversationHeader.getContent());
            // The stored createtime is parsed from the full yyyy-MM-dd HH:mm:ss pattern and shown
            // as a relative label. An unparsable value falls back to the current time, so it
            // appears as today's time of day.
            timeView.setText(DateUtil.getCNDate(DateUtil.convertFullDate(conversationHeader.getCreatetime())));

            // Counts above 10 use the conversation_unread_two background, counts from 1 to 10 use
            // conversation_unread_one, and 0 or less hides the bubble with GONE. E.g. a count of
            // 12 shows "12" on the first background.
            if (conversationHeader.getCount() > 10) {
                unReadView.setVisibility(View.VISIBLE);
                unReadView.setBackgroundResource(R.drawable.conversation_unread_two);
                unReadView.setText(conversationHeader.getCount() + "");
            } else if (conversationHeader.getCount() > 0) {
                unReadView.setVisibility(View.VISIBLE);
                unReadView.setBackgroundResource(R.drawable.conversation_unread_one);
                unReadView.setText(conversationHeader.getCount() + "");
            } else {
                unReadView.setVisibility(View.GONE);
            }

            // The default head is set first so a recycled row does not show another patient's
            // avatar while the new one loads, or when this patient has no icon.
            headView.setImageResource(R.drawable.client_head);
            if (StringUtil.isNotEmpty(user.getIcon())) {
                // The icon is a path appended to WebParams.SERVER_URL, and the image is sized to
                // the user_head_size dimension in pixels.
                loadImgTask.setImage(WebParams.SERVER_URL + user.getIcon(), headView, context.getResources().getDimensionPixelSize(R.dimen.user_head_size), true);
            }
        }
    }
}
