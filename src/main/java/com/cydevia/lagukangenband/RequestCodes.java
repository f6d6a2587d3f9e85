package com.cydevia.lagukangenband;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /** A request code no earlier call has given in this process. */
    static int next() {
        return last.incrementAndGet();
    }
}
