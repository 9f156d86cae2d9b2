/*
 * A plain bean for the recognition progress of one batch of files. Every field is stored and
 * returned through its setter and getter with no checks and no derived values. Keeping progress,
 * handleSize and unHandleSize consistent with each other is up to the caller that fills the
 * object.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import java.util.List;

/**
 * 一批文件的识别进度（以 JSON 存入页面缓存 progress，页面轮询读取）：
 * progress 0~100，handleSize 文件总数，unHandleSize 未处理的文件数，handleUrl 正在处理的文件，
 * handleUrlIndex/handleUrlSize 正在处理第几个/共几个，recognitionProgressErrors 各文件的错误
 */
public class RecognitionProgress {

    /**
     * The batch's file addresses, held as untyped elements. The getter returns the same array that
     * was set, so changes made through it show in this object.
     */
    private Object[] urls;

    /**
     * No range is enforced here. The value stays within 0 to 100 only if the callers of the setter
     * keep it there.
     */
    private int progress;

    private String handleUrl;

    private int handleUrlIndex;

    private int handleUrlSize;

    private int unHandleSize;

    private int handleSize;

    /**
     * This is null until it is set. The getter returns the stored list itself, so a caller that
     * adds errors to that list changes this progress.
     */
    private List<RecognitionProgressError> recognitionProgressErrors;

    public Object[] getUrls() {
        return urls;
    }

    public void setUrls(Object[] urls) {
        this.urls = urls;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getHandleUrl() {
        return handleUrl;
    }

    public void setHandleUrl(String handleUrl) {
        this.handleUrl = handleUrl;
    }

    public int getHandleUrlIndex() {
        return handleUrlIndex;
    }

    public void setHandleUrlIndex(int handleUrlIndex) {
        this.handleUrlIndex = handleUrlIndex;
    }

    public int getHandleUrlSize() {
        return handleUrlSize;
    }

    public void setHandleUrlSize(int handleUrlSize) {
        this.handleUrlSize = handleUrlSize;
    }

    public int getUnHandleSize() {
        return unHandleSize;
    }

    public void setUnHandleSize(int unHandleSize) {
        this.unHandleSize = unHandleSize;
    }

    public int getHandleSize() {
        return handleSize;
    }

    public void setHandleSize(int handleSize) {
        this.handleSize = handleSize;
    }

    public List<RecognitionProgressError> getRecognitionProgressErrors() {
        return recognitionProgressErrors;
    }

    public void setRecognitionProgressErrors(List<RecognitionProgressError> recognitionProgressErrors) {
        this.recognitionProgressErrors = recognitionProgressErrors;
    }
}
