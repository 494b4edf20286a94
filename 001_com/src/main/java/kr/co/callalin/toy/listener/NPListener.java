package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

/** Gets a request's result. */
public interface NPListener {
    void onResult(NXToyResult result);
}
