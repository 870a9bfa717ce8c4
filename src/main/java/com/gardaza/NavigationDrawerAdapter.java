/*
 * Lists the drawer entries from the shared Utils.menuItems.menu list, showing each name in the
 * shared bold font and coloring the row at selectedItem with the primary color, the rest black.
 * The item count is read live from that list, so the adapter must be told to refresh after the
 * list or selectedItem changes.
 */
package com.gardaza;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Index of the highlighted row; a value outside the list highlights nothing.
     */
    public int selectedItem = 0;

    NavigationDrawerAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.txtTitle.setText(Utils.menuItems.menu.get(position).name);
        holder.txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        if (selectedItem == position)
            holder.txtTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        else
            holder.txtTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));
    }

    @Override
    public int getItemCount() {
        return Utils.menuItems.menu.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle;

        MyViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }
}
