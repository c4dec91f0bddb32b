// Stand-in for the load-testing host's scripting API.
package oracle.oats.scripting.modules.http.api;

public record Header(String name, String value, HeaderAction action) {

    public enum HeaderAction { Modify }
}
