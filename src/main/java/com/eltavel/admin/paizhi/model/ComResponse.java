/*
 * Plain serializable holder for one serial exchange: the request sent, the reply text, whether the
 * read succeeded, and two int codes whose values are set by callers.
 */
package com.eltavel.admin.paizhi.model;

import java.io.Serializable;

/**
 * One reply read from a serial device, with the request it answers.
 */
public class ComResponse implements Serializable {
    private String request;
    private String response;
    private boolean readSuccess;
    /**
     * Nothing here checks the range of status or type, and both default to 0 until they are set.
     */
    private int status;
    private int type;

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public boolean isReadSuccess() {
        return readSuccess;
    }

    public void setReadSuccess(boolean readSuccess) {
        this.readSuccess = readSuccess;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints every field in a fixed order, for logging.
        return "ComResponse{request=" + request + ", response=" + response + ", readSuccess=" + readSuccess
                + ", status=" + status + ", type=" + type + "}";
    }
}
