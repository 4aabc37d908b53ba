/*
 * Holds the HTTP status and the JSON body that the server sends back for one request. The convert
 * methods wrap either a message object or a given JSON object under a single top-level "result" or
 * "error" key. Each call replaces any earlier answer. The no-argument variants take their message
 * text from the current status, so the status set by the constructor must already be the one to
 * report. Equality and hashing use both the status and the answer.
 */
package com.evbetia.player.app.webserver;

import com.google.gson.JsonObject;
import com.evbetia.player.util.Objects;

public class WebServerAnswerModel {

    private static final String RESULT = "result";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";

    /**
     * Stays null until one of the convert methods is called.
     */
    private JsonObject answer;
    private NanoHTTPD.Response.Status answerType;

    public WebServerAnswerModel(NanoHTTPD.Response.Status answerType) {
        this.answerType = answerType;
    }

    public NanoHTTPD.Response.Status getAnswerType() {
        return answerType;
    }

    public void setAnswerType(NanoHTTPD.Response.Status answerType) {
        this.answerType = answerType;
    }

    public JsonObject getAnswer() {
        return answer;
    }

    /**
     * Produces {"result":{"message":<status description>}}, with the text read from answerType at
     * call time.
     */
    public WebServerAnswerModel convertResult() {
        JsonObject message = new JsonObject();
        message.addProperty(MESSAGE, answerType.getDescription());
        setAnswer(getMainJson(RESULT, message));
        return this;
    }

    public WebServerAnswerModel convertResult(String answer) {
        JsonObject message = new JsonObject();
        message.addProperty(MESSAGE, answer);
        setAnswer(getMainJson(RESULT, message));
        return this;
    }

    /**
     * Nests the given object directly under "result" without adding a message wrapper.
     */
    public WebServerAnswerModel convertResult(JsonObject answer) {
        setAnswer(getMainJson(RESULT, answer));
        return this;
    }

    /**
     * Same shape as convertResult() but under "error", and the status is not changed here.
     */
    public WebServerAnswerModel convertError() {
        JsonObject message = new JsonObject();
        message.addProperty(MESSAGE, answerType.getDescription());
        setAnswer(getMainJson(ERROR, message));
        return this;
    }

    public WebServerAnswerModel convertError(String answer) {
        JsonObject message = new JsonObject();
        message.addProperty(MESSAGE, answer);
        setAnswer(getMainJson(ERROR, message));
        return this;
    }

    /**
     * Builds a one-key wrapper object holding the given child under mainTag.
     */
    private JsonObject getMainJson(String mainTag, JsonObject answer) {
        JsonObject mainJson = new JsonObject();
        mainJson.add(mainTag, answer);
        return mainJson;
    }

    private void setAnswer(JsonObject answer) {
        this.answer = answer;
    }

    /**
     * Two models are equal only when both the status and the JSON answer match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebServerAnswerModel that = (WebServerAnswerModel) o;
        return answerType == that.answerType &&
                Objects.equal(answer, that.answer);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(answerType, answer);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("answerType", answerType)
                .add("answer", answer)
                .toString();
    }
}
