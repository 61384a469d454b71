/*
 * Backs an ExpandableListView with a list of InfoGroup objects: each top-level group is a row, and
 * its items are the child rows. Counts, items and row views are delegated to the groups and items
 * themselves. Each row asks its model object to inflate or rebind a view, and clicks are routed to
 * that object's onClick. setGroups replaces the content and triggers a refresh.
 */
package com.lenovo.lenovoabout.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lenovo.lenovoabout.info.model.InfoGroup;
import com.lenovo.lenovoabout.info.model.InfoItem;

import java.util.ArrayList;

/**
 * 信息组与信息项的列表Adapter
 */
public class InfoAdapter extends BaseExpandableListAdapter
        implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    LayoutInflater inflater;
    ArrayList<InfoGroup> groups;
    Context context;

    public InfoAdapter(Context context) {
        groups = new ArrayList<InfoGroup>();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Copies the given groups into the adapter's own list instead of keeping the caller's list.
     * Later changes to that list are not seen until setGroups is called again, though the group
     * objects themselves are shared.
     */
    public void setGroups(ArrayList<InfoGroup> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupAt(groupPosition).itemCount();
    }

    public InfoGroup groupAt(int groupPosition) {
        return groups.get(groupPosition);
    }

    public InfoItem childAt(int groupPosition, int childPosition) {
        return groupAt(groupPosition).getItem(childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupAt(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childAt(groupPosition, childPosition);
    }

    /**
     * Ids are just positions, which is why hasStableIds reports false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return groupAt(groupPosition).inflateView(convertView, inflater);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return childAt(groupPosition, childPosition).inflateView(convertView, inflater);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returning true marks the click as handled after the item's own onClick has run.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        childAt(groupPosition, childPosition).onClick(v);
        return true;
    }

    /**
     * Returning false lets the list still expand or collapse the group after the group's onClick
     * has run.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        groupAt(groupPosition).onClick(v);
        return false;
    }
}
