// Stand-in for the platform's kd.bos.extplugin.PluginProxy: calls the extensions installed on an extension point;
// none are installed here, so a call answers no results.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>();
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
