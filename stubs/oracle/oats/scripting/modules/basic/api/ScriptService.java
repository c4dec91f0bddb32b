// Stand-in for the load-testing host's scripting API.
package oracle.oats.scripting.modules.basic.api;

public @interface ScriptService {
}
