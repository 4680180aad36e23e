package com.pelnovia.apps.md.view.gui;

/** Told which button of an {@link OKButtonPanel} was pressed (one of its ANSWER_* codes). */
public interface OKButtonListener {
  void buttonPressed(int answerCode);
}
