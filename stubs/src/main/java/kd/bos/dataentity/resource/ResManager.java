// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: the default text of a resource.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
