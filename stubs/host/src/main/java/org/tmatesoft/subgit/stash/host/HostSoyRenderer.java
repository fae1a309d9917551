// Stand-in host service: renders Soy-like templates of a small subset (see the class comment).
package org.tmatesoft.subgit.stash.host;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files hold "{namespace x.y}" and "{template .name}...{/template}" blocks. Inside: {$a} and {$a.b} print
 * HTML-escaped (map keys or getters), {if [not] $x}...{else}...{/if}, {foreach $i in $list}...{/foreach},
 * {call .other /} with the caller's data, {lb} {rb} {sp} {nil} and {literal}...{/literal}. Injected data
 * is $ij. Whitespace is kept as written.
 */
public class HostSoyRenderer implements SoyTemplateRenderer {
    private static final Pattern NAMESPACE = Pattern.compile("\\{namespace\\s+([\\w.]+)[^}]*\\}");
    private static final Pattern TEMPLATE = Pattern.compile("\\{template\\s+\\.(\\w+)[^}]*\\}(.*?)\\{/template\\}", Pattern.DOTALL);
    private static final Pattern FOREACH = Pattern.compile("foreach\\s+\\$(\\w+)\\s+in\\s+(\\S+)");
    private static final Pattern CALL = Pattern.compile("call\\s+\\.(\\w+)[^}]*/");

    private final Map<String, Map<String, List<Node>>> modules = new ConcurrentHashMap<String, Map<String, List<Node>>>();

    /**
     * Adds the templates of one file to the web-resource module of the given complete key.
     */
    public void addTemplates(String completeModuleKey, String source) {
        Matcher namespace = NAMESPACE.matcher(source);
        if (!namespace.find()) {
            throw new SoyException("No {namespace} in templates of " + completeModuleKey);
        }
        Map<String, List<Node>> templates = modules.get(completeModuleKey);
        if (templates == null) {
            modules.put(completeModuleKey, new ConcurrentHashMap<String, List<Node>>());
            templates = modules.get(completeModuleKey);
        }
        Matcher template = TEMPLATE.matcher(source);
        while (template.find()) {
            Parser parser = new Parser(namespace.group(1), template.group(2));
            templates.put(namespace.group(1) + "." + template.group(1), parser.parse());
        }
    }

    public void render(Appendable out, String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException {
        render(out, completeModuleKey, templateName, data, Collections.<String, Object>emptyMap());
    }

    public void render(Appendable out, String completeModuleKey, String templateName, Map<String, Object> data,
                       Map<String, Object> injectedData) throws SoyException {
        Map<String, List<Node>> templates = modules.get(completeModuleKey);
        Map<String, Object> vars = new HashMap<String, Object>(data);
        vars.put("ij", injectedData);
        StringBuilder result = new StringBuilder();
        call(templates, templateName, vars, result);
        try {
            out.append(result);
        } catch (IOException e) {
            throw new SoyException("Cannot write template " + templateName, e);
        }
    }

    private static void call(Map<String, List<Node>> templates, String name, Map<String, Object> vars, StringBuilder out) {
        List<Node> body = templates == null ? null : templates.get(name);
        if (body == null) {
            throw new SoyException("No template " + name);
        }
        for (Node node : body) {
            node.render(templates, vars, out);
        }
    }

    /**
     * Only variable paths such as $a.b are read here; the literals, operators and functions that
     * Soy expressions allow throw "Unsupported expression".
     */
    private static Object value(String expression, Map<String, Object> vars) {
        if (!expression.startsWith("$")) {
            throw new SoyException("Unsupported expression: " + expression);
        }
        String[] names = expression.substring(1).split("\\.");
        Object value = vars.get(names[0]);
        for (int i = 1; i < names.length && value != null; i++) {
            value = property(value, names[i]);
        }
        return value;
    }

    private static Object property(Object object, String name) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).get(name);
        }
        String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String methodName : Arrays.asList("get" + capitalized, "is" + capitalized, name)) {
            try {
                Method method = object.getClass().getMethod(methodName);
                method.setAccessible(true);
                return method.invoke(object);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (IllegalAccessException e) {
                throw new SoyException("Cannot read " + name, e);
            } catch (InvocationTargetException e) {
                throw new SoyException("Cannot read " + name, e.getCause());
            }
        }
        throw new SoyException("No property " + name + " in " + object.getClass().getName());
    }

    private static boolean isTrue(Object value) {
        return value != null && !Boolean.FALSE.equals(value) && !"".equals(value)
                && !(value instanceof Number && ((Number) value).doubleValue() == 0);
    }

    private static String escape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    private interface Node {
        void render(Map<String, List<Node>> templates, Map<String, Object> vars, StringBuilder out);
    }

    private static class Parser {
        private final String namespace;
        private final String source;
        private int pos;
        private String end;

        Parser(String namespace, String source) {
            this.namespace = namespace;
            this.source = source;
        }

        /**
         * Nodes up to one of the end commands (stored in {@link #end}) or the end of the source.
         */
        List<Node> parse(String... ends) {
            List<Node> nodes = new ArrayList<Node>();
            while (pos < source.length()) {
                if (source.startsWith("{literal}", pos)) {
                    int close = source.indexOf("{/literal}", pos);
                    if (close < 0) {
                        throw new SoyException("Unclosed {literal} in " + namespace);
                    }
                    nodes.add(text(source.substring(pos + 9, close)));
                    pos = close + 10;
                } else if (source.charAt(pos) == '{') {
                    int close = source.indexOf('}', pos);
                    if (close < 0) {
                        throw new SoyException("Unclosed command in " + namespace);
                    }
                    String command = source.substring(pos + 1, close).trim();
                    pos = close + 1;
                    if (Arrays.asList(ends).contains(command)) {
                        end = command;
                        return nodes;
                    }
                    nodes.add(command(command));
                } else {
                    int next = source.indexOf('{', pos);
                    next = next < 0 ? source.length() : next;
                    // Text goes out exactly as written, with its line breaks and indentation,
                    // whereas Soy joins lines and drops the whitespace around line breaks, so the
                    // spacing of the output differs from the host's.
                    nodes.add(text(source.substring(pos, next)));
                    pos = next;
                }
            }
            if (ends.length > 0) {
                throw new SoyException("Missing {" + ends[ends.length - 1] + "} in " + namespace);
            }
            return nodes;
        }

        private Node command(final String command) {
            if (command.startsWith("$")) {
                return new Node() {
                    public void render(Map<String, List<Node>> templates, Map<String, Object> vars, StringBuilder out) {
                        Object value = value(command, vars);
                        out.append(escape(value == null ? "" : String.valueOf(value)));
                    }
                };
            } else if (command.equals("lb") || command.equals("rb") || command.equals("sp") || command.equals("nil")) {
                return text(command.equals("lb") ? "{" : command.equals("rb") ? "}" : command.equals("sp") ? " " : "");
            } else if (command.startsWith("if ")) {
                String condition = command.substring(3).trim();
                final boolean negate = condition.startsWith("not ");
                final String expression = negate ? condition.substring(4).trim() : condition;
                final List<Node> then = parse("else", "/if");
                final List<Node> otherwise = "else".equals(end) ? parse("/if") : Collections.<Node>emptyList();
                return new Node() {
                    public void render(Map<String, List<Node>> templates, Map<String, Object> vars, StringBuilder out) {
                        for (Node node : isTrue(value(expression, vars)) != negate ? then : otherwise) {
                            node.render(templates, vars, out);
                        }
                    }
                };
            }
            Matcher foreach = FOREACH.matcher(command);
            if (foreach.matches()) {
                final String variable = foreach.group(1);
                final String listExpression = foreach.group(2);
                // An {ifempty} section, which Soy allows inside a foreach, is not recognised and
                // fails as an unsupported command.
                final List<Node> body = parse("/foreach");
                return new Node() {
                    public void render(Map<String, List<Node>> templates, Map<String, Object> vars, StringBuilder out) {
                        Object list = value(listExpression, vars);
                        List<Object> items = new ArrayList<Object>();
                        if (list instanceof Iterable) {
                            for (Object item : (Iterable<?>) list) {
                                items.add(item);
                            }
                        } else if (list != null && list.getClass().isArray()) {
                            for (int i = 0; i < Array.getLength(list); i++) {
                                items.add(Array.get(list, i));
                            }
                        }
                        Map<String, Object> loopVars = new HashMap<String, Object>(vars);
                        for (Object item : items) {
                            loopVars.put(variable, item);
                            for (Node node : body) {
                                node.render(templates, loopVars, out);
                            }
                        }
                    }
                };
            }
            Matcher call = CALL.matcher(command);
            if (call.matches()) {
                final String callee = namespace + "." + call.group(1);
                return new Node() {
                    public void render(Map<String, List<Node>> templates, Map<String, Object> vars, StringBuilder out) {
                        // The callee sees the caller's whole variable map, including loop
                        // variables, whereas in Soy a {call} with no data attribute and no params
                        // passes the callee no data.
                        call(templates, callee, vars, out);
                    }
                };
            }
            // Other Soy commands, such as {let}, {switch} or {msg}, end up here and fail.
            throw new SoyException("Unsupported command {" + command + "} in " + namespace);
        }

        private static Node text(final String text) {
            return new Node() {
                public void render(Map<String, List<Node>> templates, Map<String, Object> vars, StringBuilder out) {
                    out.append(text);
                }
            };
        }
    }
}
