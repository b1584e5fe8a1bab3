/*
 * Holds one contract's state for the script engine: its name, source URL, compiled script, and
 * default values read from a properties file. When a properties URL is given, the constructor
 * parses that file into the defaults map, wraps the map in bindings and installs them as the
 * global scope of a new script context. Without one, the context and bindings stay null.
 * ContractManager attaches the compiled script later through setScript and runs it in this
 * context.
 */
package org.quateria.contractManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

public class ContractHousing {

    public Object get(String name) {
        return defaults.get(name);
    }

    /**
     * SimpleBindings keeps the given map as its backing store, so a value put here after loading
     * is visible to scripts run in this context.
     */
    public void put(String scriptName, Object obj) {
        defaults.put(scriptName, obj);
    }

    // the script's physical source URL
    private URL ContractUrl;

    // script name
    private final String name;

    // The compiled script
    CompiledScript script ;
    SimpleBindings bindings;
    /**
     * Parsed property values by key; a key may map to null, which HashMap allows.
     */
    Map<String, Object> defaults = new HashMap<String,Object>();      // Bindings

    // The attached Quateria_Contract for the script
    private Quateria_Contract contract;
    /**
     * Set only by loadContractProperties; ContractManager rejects a housing whose context is still
     * null.
     */
    private SimpleScriptContext context;

    // the script's properties URL
    private URL PropertiesUrl;

    public ScriptContext getContext() {
        return context;
    }

    public URL getContractUrl() {
        return ContractUrl;
    }

    public void setSource(URL source) {
        ContractUrl = source;
    }

    public Quateria_Contract getQuateria_Contract() {
        return contract;
    }

    public void setQuateria_Contract(Quateria_Contract scriptRecord) {
        this.contract = scriptRecord;
    }

    public void setScript(CompiledScript script) {
        this.script = script;
    }

    CompiledScript  getScript() {
        return script;
    }

    public SimpleBindings getBindings() {
        return bindings;
    }


    public String toString() {
        return "\n source = "+getContractUrl().toString() + "\n script = "+script;
    }

    public String getName() {
        return name;
    }

    /**
     * Parsing runs inside the constructor, so a malformed properties file surfaces as an exception
     * and no housing is returned.
     */
    public ContractHousing(String name, URL contractUrl, URL PropertiesUrl)
            throws IOException {

        ContractUrl = contractUrl;
        this.PropertiesUrl = PropertiesUrl;
        this.name = name;

        if (PropertiesUrl != null) {
            loadContractProperties();
        }
    }

    public ContractHousing() {
        name = null;
        script = null;
        ContractUrl = null;
        PropertiesUrl = null;
        bindings = null;
    }

    /**
     * Reads "key: value" lines from the properties URL into the default values,
     * then builds the bindings and the script context from them.
     */
    private void loadContractProperties() throws IOException {
        String line, trimmedLine;
        int colon;
        double dvalue;
        char firstc, endc;

        BufferedReader breader = new BufferedReader(new InputStreamReader(PropertiesUrl.openStream()));

        // read line by line
        while ((line = breader.readLine()) != null) {
            trimmedLine = line.trim();
            if (trimmedLine.length() == 0 || trimmedLine.charAt(0) == '#') {
                continue;
            }
            // Only the first colon splits key from value: the line "a: b:c" gives key "a" and
            // value "b:c". A non-comment line with no colon aborts the whole load.
            colon = trimmedLine.indexOf(":");
            if (colon == -1) {
                throw new IllegalArgumentException("syntax: "+trimmedLine);
            }
            String key = trimmedLine.substring(0,colon).trim();
            String val = trimmedLine.substring(colon+1).trim();
            // An empty value is an empty string.
            if (val.isEmpty()) {
                defaults.put(key,val);
                continue;
            }
            // string ?
            firstc = val.charAt(0);
            endc   = val.charAt(val.length()-1);


            // Surrounding quotes are dropped: "abc" in quotes is stored as abc.
            if (firstc == '"' && endc == '"') {
                defaults.put(key,val.substring(1,val.length()-1));
            }

            // Number?
            else if (Character.isDigit(firstc)) {
                // Only a leading digit triggers number parsing: "2.5" becomes Double 2.5, "3abc"
                // fails to parse and is kept as text, and "-1" or ".5" skip this branch and end up
                // as strings.
                try {
                    dvalue = Double.parseDouble(val);
                    defaults.put(key,Double.valueOf(dvalue));
                }
                catch (NumberFormatException e) {
                    defaults.put(key,val);
                }
            }

            // boolean ?
            else if (val.equals("true")) {
                defaults.put(key,Boolean.TRUE);
            }

            else if (val.equals("false")) {
                defaults.put(key,Boolean.FALSE);
            }

            // null?
            else if (val.equals("null")) {
                // The key is stored with a null value rather than left out, so it still appears in
                // the bindings.
                defaults.put(key,null);
            }

            // Array or object literal ?
            else if (firstc == '{' && endc == '}') {
                // The inner text is stored as a string, not parsed: "{a:1}" stores a:1.
                String exp  = val.substring(1,val.length()-1);
                defaults.put(key,exp);
            }
            else // assumes it's a string
                defaults.put(key,val);
        }

        // create bindings and push them into the  script Context
        bindings = new SimpleBindings(defaults);
        // runFunction later sets this context on the engine, so the defaults reach the script in
        // global scope.
        context  = new SimpleScriptContext();
        context.setBindings(bindings,ScriptContext.GLOBAL_SCOPE);
    }


}
