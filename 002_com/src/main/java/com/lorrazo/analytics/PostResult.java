/*
 * Carries the outcome of a post attempt as a ResultType category plus either the response text
 * (OKorNOK) or the Throwable behind an error. Each of the four factory methods fills exactly one
 * of the two.
 */
package com.lorrazo.analytics;

public class PostResult
{
    public enum ResultType
    {
        OKorNOK,
        FileErr,
        ConnectionErr,
        OtherErr
    }

    public PostResult(ResultType type, String resp, Throwable ex) {
        this.Type = type;
        this.Response = resp;
        this.Exception = ex;
    }

    public ResultType Type;
    public String Response;
    public Throwable Exception;

    /**
     * Builds a log string from whichever parts are set; for example, response "NOK" alone gives
     * "|Response: NOK|". With neither part set, the result is "Unknown error".
     */
    public String getError()
    {
        String res = "";
        if(Response!=null)
        {
            res += "|Response: " + Response + "|";
        }
        if(Exception!=null)
        {
            res += "|Exception: " + Exception.toString() + "|";
        }
        if(res.isEmpty())
        {
            res = "Unknown error";
        }
        return res;
    }
    public static PostResult okOrNok(String response)
    {
        return new PostResult(ResultType.OKorNOK, response, null);
    }
    public static PostResult fileErr(Throwable ex)
    {
        return new PostResult(ResultType.FileErr, null, ex);
    }
    public static PostResult connectionErr(Throwable ex)
    {
        return new PostResult(ResultType.ConnectionErr, null, ex);
    }
    public static PostResult otherErr(Throwable ex)
    {
        return new PostResult(ResultType.OtherErr, null, ex);
    }


}
