/*
 * Composite node: a group is itself a leaf, so it can sit inside another group as well as at the
 * top of the list. It keeps an ordered list of items and shows itself with the group row layout.
 * Its level is derived from its items instead of from its own level field.
 */
package com.lenovo.lenovoabout.info.model;

import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.lenovoabout.R;

import java.util.ArrayList;

/**
 * 信息类
 * 此类包含了一个逻辑组，它应该表示一种逻辑依赖或逻辑关系
 */
public class InfoGroup extends InfoLeaf {
    protected ArrayList<InfoItem> items = new ArrayList<>();

    public InfoGroup(String title, String summary) {
        super(title, summary, Level.NORMAL);
    }

    /**
     * 添加到组内部
     */
    public void addItem(InfoItem item) {
        this.items.add(item);
    }

    public InfoItem getItem(int index) {
        return this.items.get(index);
    }

    public int itemCount() {
        return this.items.size();
    }

    /**
     * Returns the live list, so changes made through it alter the group.
     */
    public ArrayList<InfoItem> getItems() {
        return this.items;
    }

    /**
     * 组内部是否有error级别的条目
     */
    public boolean hasError() {
        return hasLevel(Level.ERROR);
    }

    /**
     * 组内部是否有warning级别的条目
     */
    public boolean hasWarn() {
        return hasLevel(Level.WARN);
    }

    public boolean hasLevel(Level level) {
        boolean result = false;
        for (InfoItem item : this.items) {
            if (item.getLevel() == level) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 逻辑组查询内部info，返回状态。
     */
    @Override
    public Level getLevel() {
        // ERROR outranks WARN, which outranks NORMAL, so items at NORMAL, WARN and ERROR give
        // ERROR, and an empty group gives NORMAL. Nested groups report their own computed level,
        // so the check reaches every depth.
        Level result;
        if (hasError()) {
            result = Level.ERROR;
        } else {
            if (hasWarn()) {
                result = Level.WARN;
            } else {
                result = Level.NORMAL;
            }
        }
        return result;
    }

    @Override
    public View inflateView(View convertView, LayoutInflater inflater) {
        return bindView(convertView, inflater, R.layout.dd_group_item);
    }

    /**
     * 添加全部的条目
     */
    public void addAll(InfoGroup requirement) {
        // Copies the other group's item references rather than the group itself, and duplicates
        // are kept.
        this.items.addAll(requirement.items);
    }

    public void addInfo(String key, String value) {
        addItem(new InfoLeaf(key, value, Level.NORMAL));
    }
}
