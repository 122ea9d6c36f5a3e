// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.widget;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Keeps the list it is given (no copy); update replaces it, and every change notifies the view.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {
    protected Context context;
    private List<T> datas;

    public AbstractAdapter(Context context, List<T> datas) {
        this.context = context;
        this.datas = datas;
    }

    public T get(int position) {
        return datas.get(position);
    }

    public void update(List<T> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    public void addAll(List<T> datas) {
        this.datas.addAll(datas);
        notifyDataSetChanged();
    }

    public void removeAt(int position) {
        datas.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public abstract class AbstractHolder {

        public AbstractHolder(View view) {
        }

        public abstract void setHolder(T t);
    }
}
