package com.nearme.instant.router.callback;

public interface Callback {

    void onResponse(Response response);

    /** The outcome of a request: code 0 when the platform was reached, -1 when it was not. */
    class Response {
        /**
         * code defaults to 0, so only setCode(-1) marks failure. msg stays null until set.
         */
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
