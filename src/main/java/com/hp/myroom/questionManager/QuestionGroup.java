/*
 * Holds one question, a copy of its text in string, and a list of child records. qr must not be
 * null.
 */
package com.hp.myroom.questionManager;

import java.util.ArrayList;
import java.util.List;

public class QuestionGroup {

	public QuestionGroup(QuestionRecord qr) {
		question = qr;
		string = question.text;
	}
	public QuestionRecord question;
	public String string;
	final public List<QuestionRecord> children = new ArrayList<QuestionRecord>();
}
