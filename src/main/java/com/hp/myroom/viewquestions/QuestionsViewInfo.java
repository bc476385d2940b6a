/*
 * Builds the questions panel of the room screen: an expandable list in which each top-level
 * question is a group and its answers sit under it as children, plus a text line and send button
 * for posting new questions. Records go through onAddQuestion, which first removes any entry with
 * the same id and then files the record as a new group or under the group whose question id equals
 * its parentId. onReloadQuestions rebuilds the whole list from the room's questionList. The tab
 * blinks when a new record arrives and stops once the list is cleared or its last group is
 * deleted.
 */
package com.hp.myroom.viewquestions;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.hp.myroom.R;
import com.hp.myroom.RoomActivity;
import com.hp.myroom.Vroom;
import com.hp.myroom.preferences.StyleManager;
import com.hp.myroom.questionManager.QuestionGroup;
import com.hp.myroom.questionManager.QuestionRecord;
import com.hp.myroom.util.EditTextUtils;
import com.hp.myroom.util.SpeechToText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class QuestionsViewInfo extends RoomActivity.ViewInfo {

  // data structures for use with Android's ExpandableListView and custom ExpandableListAdapter class

  private ArrayList<QuestionGroup> questionGroups=null;
  private QuestionAdapter questionAdapter = null;

  private View view = null;
  private Vroom vroom;
  private ExpandableListView listView;
  private EditText questionLine;
  private Button sendButton;

  /**
   * Private, so instances come only from buildQuestionsView, which supplies the inflated layout.
   */
  private QuestionsViewInfo(RoomActivity ra, RoomActivity.ViewType viewType, View questionsView) {
    super(ra, viewType, questionsView,
          StyleManager.getCurrentStyle (ra).getIconSet ().resQA);
    this.vroom = ra._vroom;
    this.view = questionsView;

    questionGroups = new ArrayList<QuestionGroup>();
    questionAdapter = new QuestionAdapter(ra, questionGroups);
    listView = (ExpandableListView)view.findViewById(R.id.exp_list);
    listView.setGroupIndicator(null); // no group indicator desired
    listView.setAdapter(questionAdapter);
    questionLine = (EditText)view.findViewById(R.id.question_msg);
    sendButton = (Button)view.findViewById(R.id.send_button);

    initMicButton(ra, view);

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        onClickSendQuestion();
      }
    });

    EditTextUtils.hideKeyboardOnDefocus(questionLine);

    // Returning true on key-down of Enter or D-pad center consumes the key so no newline reaches
    // the field; key-up events and other keys return false and are handled normally.
    questionLine.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // If the event is a key-down event on D-pad center or Enter key, click Send button
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
          switch (keyCode)
          {
          case KeyEvent.KEYCODE_DPAD_CENTER:
          case KeyEvent.KEYCODE_ENTER:
            onClickSendQuestion();
            return true;
          }
        }
        return false;
      }
    });

    // populate the view with the questions already known to the room
    this.onReloadQuestions();
  }

  /**
   * The layout weight of 1 lets the panel take the leftover space when placed in a LinearLayout.
   */
  public static QuestionsViewInfo buildQuestionsView(RoomActivity ra, int orientation) {
    View questionsView = ra.getLayoutInflater().inflate(R.layout.question_layout, null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                           LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    questionsView.setLayoutParams(params);

    QuestionsViewInfo retVal = new QuestionsViewInfo(ra, RoomActivity.ViewType.QUESTIONS,
                                                     questionsView);
    return retVal;
  }

  private void onClickSendQuestion() {
    // Text is trimmed before sending, so "  hi " is sent as "hi" and whitespace-only input sends
    // nothing, though the field is still cleared.
    String txt = questionLine.getText().toString().trim();

    if (txt.length() > 0) {
      vroom.sendQuestion(txt);
    }

    questionLine.setText("");
    questionLine.requestFocus();

    // Re-establish focus after a delay.
    questionLine.postDelayed(new Runnable() {
      @Override
      public void run()
      {
        questionLine.requestFocus();
      }
    }, 200);
  }

  /**
   * A record whose parentId equals the room's emptyUUID is a question; any other record is an
   * answer to the question with that id.
   */
  public void onReloadQuestions() {

    this.onDeleteAllQuestions();
    // add questions first in case there is a group for the answers.
    for (QuestionRecord qr : _ra._vroom.questionList) {
      if (qr.parentId.equals(_ra._vroom.emptyUUID)) {
        this.onAddQuestion(qr, false);
      }
    }

    // Answers come in a second pass because onAddQuestion drops an answer whose parent group is
    // not yet present; isNew is false on both passes so a reload never starts the blink.
    for (QuestionRecord qr : _ra._vroom.questionList) {
      if (!qr.parentId.equals(_ra._vroom.emptyUUID)) {
        this.onAddQuestion(qr, false);
      }
    }
  }

  /**
   * Question ids are checked before answer ids, and removing a group drops its answers with it.
   */
  public void onDelQuestion(UUID questionId) {

    outer:
    for (QuestionGroup group : this.questionGroups) {
      if (group.question.id.equals(questionId)) {
        // The break right after each remove keeps the for-each iterator from advancing over a list
        // that has just changed.
        this.questionGroups.remove(group);
        if (this.questionAdapter != null) {
          this.questionAdapter.notifyDataSetChanged();
        }
        // Only removing the last group stops the blink; deleting an answer never does.
        if(this.questionGroups.size() == 0){
          this.stopBlink();
        }
        break;
      }
      else {
        for (QuestionRecord answer : group.children) {
          if (answer.id.equals(questionId)) {
            group.children.remove(answer);
            if (this.questionAdapter != null) {
              this.questionAdapter.notifyDataSetChanged();
            }
            break outer;
          }
        }
      }
    }
  }

  public void onAddQuestion(QuestionRecord q, boolean isNew) {
    boolean isQuestion = q.parentId.equals(_ra._vroom.emptyUUID);

    // Deleting first makes a repeated add replace the old entry instead of duplicating it; a
    // replaced answer moves to the end of its group and a replaced question to the end of the
    // list.
    onDelQuestion(q.id);    // in case this question already exists in the view
    // If no group matches the parentId, the answer is not shown anywhere.
    if (!isQuestion) {
      // search for QuestionGroup parent for the answer
      for (QuestionGroup group : this.questionGroups) {
        if (group.question.id.equals(q.parentId)) {
          group.children.add(q);
          break;
        }
      }
    }
    else {
      QuestionGroup group = new QuestionGroup(q);
      this.questionGroups.add(group);
    }
    if (this.questionAdapter != null) {
      this.questionAdapter.notifyDataSetChanged();
    }
    if(isNew){
      this.startBlink();
    }
    // Posted so the scroll to the last row runs after the list view has taken in the adapter
    // change.
    this.listView.post(new Runnable() {
      @Override
      public void run() {
        listView.setSelection(listView.getCount() - 1);
      }
    });
  }

  public void onDeleteAllQuestions() {
    this.questionGroups.clear();

    if (this.questionAdapter != null) {
      this.questionAdapter.notifyDataSetChanged();
    }
    this.stopBlink();
  }
  
  /**
   * When speech recognition is not available the mic button is removed from the layout with GONE.
   */
  private void initMicButton (final RoomActivity ra, View view) {
    ImageButton imgBtn = (ImageButton)view.findViewById (R.id.imgBtnMic);
    if (SpeechToText.isRecognitionAvailable (ra)) {
      imgBtn.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View v) {
          ra.startSpeechRegonition (new SpeechListener ());
        }
      });
    } else {
      imgBtn.setVisibility (View.GONE);
    }
  }

  private class SpeechListener implements SpeechToText.OnTextReceiver {
    @Override
    public void onText (String text) {
      if (text.length() != 0) {
        EditText et = questionLine;
        if (et.getText ().length () > 0) {
          et.append (" ");
        }
        et.append (text);
      }
    }
  }
}
