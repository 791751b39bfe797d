// Stand-in for the platform's kd.bos.lang.Lang: the current language.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always zh_CN in this stub, whatever the request, unlike the platform, which answers the
     * current user's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
