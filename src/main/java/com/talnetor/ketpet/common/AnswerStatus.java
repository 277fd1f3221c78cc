package com.talnetor.ketpet.common;

/**
 * Answer state of one question; index is the question's order within its title.
 */
public class AnswerStatus {
    /**
     * index is fixed at construction; both flags start false, so an unanswered question also reads
     * as not correct.
     */
    private final int index;
    private boolean answered;
    private boolean answerCorrect;

    public AnswerStatus(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean getAnswerCorrect() {
        return answerCorrect;
    }

    public void setAnswerCorrect(boolean answerCorrect) {
        this.answerCorrect = answerCorrect;
    }
}
