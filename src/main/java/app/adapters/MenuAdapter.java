/*
 * RecyclerView creates holders through onCreateViewHolder, which finds the icon and title views
 * once, and then reuses them through onBindViewHolder, which only fills them in for a position.
 * getItemCount reads the list's size on each call, so the row count follows the caller's list once
 * the adapter is notified of a change.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvizo.xtreamproiptv.models.MenuItem;

import java.util.ArrayList;

import app.interfaces.listeners.OnMenuItemClickListener;
import shotime.stream.com.R;

/** Shows the very list it is given, an icon and a title a row; a click hands on the item's id. */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<MenuItem> items;
    private final OnMenuItemClickListener listener;

    public MenuAdapter(Context context, ArrayList<MenuItem> items, OnMenuItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached, since RecyclerView
        // attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MenuItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
        // Set anew on every bind, so a recycled row reports the id of the item it now shows, not
        // the id of its earlier one.
        holder.itemView.setOnClickListener(v -> listener.onMenuItemClick(item.getId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_menu_icon);
            title = itemView.findViewById(R.id.tv_menu_title);
        }
    }
}
