/*
 * Shows cities in a RecyclerView, one inflated row per City with its name, and reports a tapped
 * row's id and name to the listener given at construction. The caller's list is kept by reference
 * and read directly, so the caller must notify the adapter after changing it.
 */
package com.vellelor.healthroad.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.datamodel.City;

import java.util.ArrayList;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {
    private OnCitySelectedListener listener;
    private final Context context;
    private final ArrayList<City> cities;

    public CityAdapter(Context context, ArrayList<City> cities, OnCitySelectedListener listener) {
        this.context = context;
        this.cities = cities;
        this.listener = listener;
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.layout_dialog_city_items, parent,
                false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        // city is final so the click handler reports the City bound at this position; each bind
        // replaces the previous handler, so a recycled row never reports an older city.
        final City city =this.cities.get(position);
        holder.nameText.setText(city.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so it must be set before any row
                // can be tapped.
                listener.onCitySelected(city.getId(), city.getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.cities.size();
    }

    public class CityViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;

        public CityViewHolder(View itemView) {
            super(itemView);
            this.nameText = (TextView) itemView.findViewById(R.id.textViewNameCity);
        }
    }

    public interface OnCitySelectedListener {
        void onCitySelected(long cityId, String cityName);
    }
}
