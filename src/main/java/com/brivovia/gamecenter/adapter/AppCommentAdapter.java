/*
 * Binds Comment items to rows inflated from comment_item. Each row caches its three TextViews in a
 * ViewHolder kept in the view's tag, so a recycled row skips findViewById. The adapter owns its
 * ArrayList. addCommentList and addComment change that list and then notify the list view to
 * rebind.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivovia.gamecenter.adapter.base.ListAdapterBase;
import com.brivovia.gamecenter.model.Comment;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Comment rows of the app details page: name, time and message. Pages from the server are
 * appended; a comment the user just wrote goes on top.
 */
public class AppCommentAdapter extends ListAdapterBase<Comment> {

	private LayoutInflater mInflater;

	public AppCommentAdapter(Context context) {
		// ListAdapterBase reads count and items from this list, so it must stay non-null.
		super(new ArrayList<Comment>());
		mInflater = LayoutInflater.from(context);
	}

	public void addCommentList(List<Comment> list) {
		// No duplicate check: adding the same page twice shows its comments twice.
		mList.addAll(list);
		notifyDataSetChanged();
	}

	public void addComment(Comment comment) {
		// Index 0 shifts the others down, e.g. the former first comment moves to position 1.
		mList.add(0, comment);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with attachToRoot false applies the parent's layout params without
			// attaching the row twice.
			convertView = mInflater.inflate(R.layout.comment_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.comment_name);
			holder.time = (TextView) convertView.findViewById(R.id.comment_time);
			holder.message = (TextView) convertView.findViewById(R.id.comment_message);
			convertView.setTag(holder);
		} else {
			// The tag was set when this row was first inflated, so the cast always finds a
			// ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}
		Comment comment = getItem(position);
		holder.name.setText(comment.getName());
		holder.time.setText(comment.getTime());
		holder.message.setText(comment.getMessage());
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView time;
		TextView message;
	}
}
