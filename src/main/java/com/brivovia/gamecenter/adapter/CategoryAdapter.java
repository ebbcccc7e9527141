/*
 * Builds grid cells through ListViewDataAdapter. A CategoryHolderCreator makes one ViewHolder per
 * new cell, which inflates category_item_view and binds the title, three text lines and an image
 * loaded by URL. The adapter keeps the creator in mCreator so that setColors can reach the color
 * array the holders read in showData. Because the array is read at bind time, a new array changes
 * cells only as they are rebound. addCategory edits the base class's list through getDataList.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.adapter.base.ListViewDataAdapter;
import com.brivovia.gamecenter.adapter.base.ViewHolderBase;
import com.brivovia.gamecenter.adapter.base.ViewHolderCreator;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Category;
import com.brivovia.gamecenter.widget.RoundedImageView;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * Category grid cells, the same cell as CategoryFragment2 shows. The title background cycles
 * through the drawables given to setColors by position.
 */
public class CategoryAdapter extends ListViewDataAdapter<Category> {

	/**
	 * The same creator is given to super; it is kept here because the base class keeps its copy
	 * private.
	 */
	private final CategoryHolderCreator mCreator;

	public CategoryAdapter(Context context) {
		this(new CategoryHolderCreator(context));
	}

	/**
	 * Java allows no statement before super(...), so the public constructor builds the creator and
	 * passes it here, where it is both handed to super and stored.
	 */
	private CategoryAdapter(CategoryHolderCreator creator) {
		super(creator);
		mCreator = creator;
	}

	/**
	 * The array is not copied and no notify is sent, so visible cells keep their old background
	 * until they are rebound.
	 */
	public void setColors(int[] colors) {
		mCreator.mColors = colors;
	}

	/**
	 * Replaces the shown categories: each answer carries the whole list, so a refresh must not
	 * append it twice.
	 */
	public void addCategory(List<Category> list) {
		getDataList().clear();
		getDataList().addAll(list);
		notifyDataSetChanged();
	}

	private static class CategoryHolderCreator implements ViewHolderCreator<Category> {

		private final Context mContext;
		/**
		 * Null until setColors is called; while null or empty, showData leaves the title
		 * background alone.
		 */
		private int[] mColors;

		CategoryHolderCreator(Context context) {
			mContext = context;
		}

		@Override
		public ViewHolderBase<Category> createViewHolder() {
			return new ViewHolder();
		}

		/**
		 * A non-static inner class, so each holder reads the creator's mContext and its current
		 * mColors.
		 */
		private class ViewHolder extends ViewHolderBase<Category> {

			private TextView title;
			private TextView first;
			private TextView second;
			private TextView third;
			private RoundedImageView image;
			private RelativeLayout titleLayout;

			@Override
			public View createView(LayoutInflater inflater) {
				// With a null root, the layout_ attributes of the cell's root element are not
				// applied.
				View view = inflater.inflate(R.layout.category_item_view, null);
				titleLayout = (RelativeLayout) view.findViewById(R.id.title_layout);
				image = (RoundedImageView) view.findViewById(R.id.category_content_image);
				title = (TextView) view.findViewById(R.id.category_title);
				first = (TextView) view.findViewById(R.id.category_content_text_first);
				second = (TextView) view.findViewById(R.id.category_content_text_second);
				third = (TextView) view.findViewById(R.id.category_content_text_third);
				return view;
			}

			@Override
			public void showData(int position, Category category) {
				title.setText(category.getTitle());
				first.setText(category.getFirst());
				second.setText(category.getSecond());
				third.setText(category.getThird());
				VolleyImageLoaderUitl.getInstance(mContext).loadForBitmapForListView(image,
						category.getImageUrl(), R.drawable.app_icon_default);
				// When skipped, a recycled cell keeps the background of the item it showed before.
				if (mColors != null && mColors.length > 0) {
					// For example, with three colors, position 4 uses index 4 % 3 = 1.
					titleLayout.setBackgroundResource(mColors[position % mColors.length]);
				}
			}
		}
	}
}
