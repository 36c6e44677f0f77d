/*
 * Shows three parallel lists (names, secondary strings and icons) as RecyclerView rows, one row
 * per index of appsNames. Taps and long presses on a row go to an AdapterCallback with that row's
 * index, and the row is then rebound. The lists are held by reference, so the owner may change
 * them and call notify methods; appsStrings and appsIcons must be at least as long as appsNames.
 */
package org.telbenor.wearnotificationhelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.RecyclerViewHolder> {
	private List<String> appsNames;
	private List<String> appsStrings;
	private List<Drawable> appsIcons;
	private AdapterCallback callback;

	/**
	 * context is not stored; rows are inflated from the parent view's context.
	 */
	MyRecyclerViewAdapter(Context context, List<String> appsNames, List<String> appsStrings, List<Drawable> appsIcons, AdapterCallback callback) {
		this.appsNames = appsNames;
		this.appsStrings = appsStrings;
		this.appsIcons = appsIcons;
		this.callback = callback;
	}

	@NonNull
	@Override
	public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_row, parent, false);
		return new RecyclerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
		// The holder's current binding position replaces the passed one.
		position = holder.getBindingAdapterPosition();
        holder.appIcon.setImageDrawable(this.appsIcons.get(position));
		holder.appName.setText(this.appsNames.get(position));
		holder.appString.setText(this.appsStrings.get(position));
		// A row with an empty second line gets top padding on its name. The else branch resets it,
		// because a recycled holder keeps the padding set for an earlier row.
		if(appsStrings.get(position).equals(""))
		{
			holder.appName.setPadding(0, 42, 0, 0);
		}
		else
		{
			holder.appName.setPadding(0, 0, 0, 0);
		}

		// The index is fixed at bind time. notifyItemChanged after each click rebinds the row, so
		// it shows whatever the callback changed.
		final int myPos = position; //the variable to be used for the listener below
		holder.rowContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(callback != null)
				{
					callback.onItemClicked(myPos);
				}
				notifyItemChanged(myPos);
			}
		});

		holder.rowContainer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				if(callback != null)
				{
					callback.onItemLongClicked(myPos);
				}
				notifyItemChanged(myPos);
				return true;//If a listener was registered for the long click, it should return true if the callback consumed the long click, false otherwise.
			}
		});
	}

    @Override
    public int getItemCount() {
        // The row count comes from appsNames alone.
        return this.appsNames.size();
    }

	/**
	 * Looks up the row's views once per inflated row, so each bind reuses them.
	 */
	public static class RecyclerViewHolder extends RecyclerView.ViewHolder
	{
		LinearLayout rowContainer;
        ImageView appIcon;
		TextView appName;
		TextView appString;

		public RecyclerViewHolder(View itemView) {
			super(itemView);
			rowContainer = itemView.findViewById(R.id.row_container);
            appIcon = itemView.findViewById(R.id.apkImageView);
			appName = itemView.findViewById(R.id.apkTextView1);
			appString = itemView.findViewById(R.id.apkTextView2);
		}
	}

	/**
	 * Positions passed here are row indices into the three lists.
	 */
	public interface AdapterCallback {
		void onItemClicked(Integer menuPosition);
		void onItemLongClicked(Integer menuPosition);
	}
}
