/*
 * Adapts an owned list of items to a BaseAdapter using holders: subclasses create a holder for a
 * new row and bind an item into it. getView recovers a recycled row's holder from the row's tag;
 * otherwise it creates one and tags the row with it. add and clear change the list and then notify
 * observers, so attached lists redraw.
 */
package com.renledex.xiangshui.common.views.easyRecyclerView.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renledex.xiangshui.common.views.easyRecyclerView.adapter.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 带 ViewHolder 的列表适配器: 子类创建并填充自己的 ViewHolder
 */
public abstract class CommonAdapter<T, VH extends BaseViewHolder> extends BaseAdapter {

    private final List<T> items = new ArrayList<>();

    public abstract VH createCustomViewHolder(ViewGroup parent, int viewType);

    public abstract void bindCustomViewHolder(VH holder, T item, int position);

    protected View inflateView(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        // A recycled row is reused only if its tag is a holder. The unchecked cast assumes that
        // holder is the subclass's type.
        if (convertView != null && convertView.getTag() instanceof BaseViewHolder) {
            holder = (VH) convertView.getTag();
        } else {
            holder = createCustomViewHolder(parent, getItemViewType(position));
            // Tagging the row lets later getView calls recover this holder from convertView.
            holder.itemView.setTag(holder);
        }
        bindCustomViewHolder(holder, getItem(position), position);
        return holder.itemView;
    }
}
