package com.daltaren.dating.cityautocomplete;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltaren.dating.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * List of suggested cities; a tap hands the city to the listener.
 */
public class CityListAdapter extends RecyclerView.Adapter<CityListAdapter.ViewHolder> {

	private final OnCityClickListener listener;

	private final List<City> items = new ArrayList<>();

	public CityListAdapter(OnCityClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the list; null empties it.
	 */
	public void setItems(List<City> cities) {
		items.clear();
		if (cities != null) {
			items.addAll(cities);
		}
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final City city = items.get(position);
		holder.text.setText(city.getDisplayName());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCityClick(city);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public interface OnCityClickListener {
		void onCityClick(City city);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView text;

		ViewHolder(View itemView) {
			super(itemView);
			text = itemView.findViewById(android.R.id.text1);
		}
	}
}
