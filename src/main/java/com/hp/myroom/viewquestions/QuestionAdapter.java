/*
 * Shows a list of QuestionGroup in an ExpandableListView by position: groups by their index in the
 * list, and children by their index in the group's children. Row views are inflated once and
 * reused. Each bind sets the text and the current style's text colour, so a style change appears
 * on the next redraw.
 */
package com.hp.myroom.viewquestions;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.myroom.R;
import com.hp.myroom.preferences.StyleManager;
import com.hp.myroom.questionManager.QuestionGroup;
import com.hp.myroom.questionManager.QuestionRecord;

import java.util.List;

/**
 * Adapter of the questions list: each QuestionGroup is a group row showing the question, and its
 * answers are the child rows. The list belongs to QuestionsViewInfo, which calls
 * notifyDataSetChanged after changing it.
 */
public class QuestionAdapter extends BaseExpandableListAdapter {

  /**
   * The caller's list itself is kept, so its changes show once notifyDataSetChanged runs.
   */
  private List<QuestionGroup> groups;
  private LayoutInflater inflater;

  public QuestionAdapter(Activity act, List<QuestionGroup> groups) {
    this.groups = groups;
    this.inflater = act.getLayoutInflater();
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return groups.get(groupPosition).children.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return groups.get(groupPosition).children.get(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Ids are positions, so they shift when groups are inserted or removed; hasStableIds reports
    // this.
    return groupPosition;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Unique only within its group: the first answer of every question has id 0.
    return childPosition;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  /**
   * The row's image stands in for the group indicator: down when open, right when closed, empty
   * when the question has no answers.
   */
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.qmgr_listrow_group, null);
    }
    QuestionGroup group = groups.get(groupPosition);

    TextView tv = (TextView) convertView.findViewById(R.id.textView1);
    tv.setText(group.string);
    StyleManager.getCurrentStyle(inflater.getContext()).applyTextColor(tv);

    ImageView img = (ImageView) convertView.findViewById(R.id.qmgrGroupImage);
    // Set on every bind, because a reused row may last have shown a different question.
    if (group.children.isEmpty()) {
      img.setImageResource(R.drawable.arrow_empty);
    }
    else {
      img.setImageResource(isExpanded ? R.drawable.arrow_down : R.drawable.arrow_right);
    }
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.qmgr_listrow_details, null);
    }
    QuestionRecord answer = groups.get(groupPosition).children.get(childPosition);

    TextView tv = (TextView) convertView.findViewById(R.id.textView1);
    tv.setText(answer.text);
    StyleManager.getCurrentStyle(inflater.getContext()).applyTextColor(tv);
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return false;
  }
}
