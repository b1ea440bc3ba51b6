/*
 * Stand-in for the host platform's API gateway, the program's start. It finds the classes under
 * kd.bos.designer annotated @ApiController, routes @ApiMapping + @ApiPostMapping/@ApiGetMapping
 * paths to their methods, binds an @ApiRequestBody parameter to the JSON body and other
 * parameters by Java parameter name (query string for GET, the body's top-level keys for POST),
 * runs bean validation, and answers the returned CustomApiResult as JSON. It serves HTTP on
 * 127.0.0.1 at the port of the setting gateway.port (default 8080), and the temporary files of
 * the TempFileCache stand-in at their /tempfile/ URLs.
 */
package kd.bos.openapi.gateway;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.CacheFactory;
import kd.bos.config.StandInSettings;
import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;

public final class ApiGateway {

    private static final String SCAN_PACKAGE = "kd/bos/designer";

    private static final Map<String, Route> ROUTES = scan();

    private static final Validator VALIDATOR = validator();

    private ApiGateway() {
    }

    private static final class Route {
        final Object controller;
        final Method method;

        Route(Object controller, Method method) {
            this.controller = controller;
            this.method = method;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(StandInSettings.get("gateway.port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiGateway::serve);
        server.start();
        System.out.println("API gateway on http://127.0.0.1:" + port + " routes " + ROUTES.keySet());
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            InputStream file = exchange.getRequestURI().getPath().startsWith("/tempfile/")
                    ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(exchange.getRequestURI().getPath()) : null;
            if (file != null) {
                byte[] bytes = file.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, bytes.length);
                out.write(bytes);
                return;
            }
            String answer = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
        }
    }

    private static Validator validator() {
        System.setProperty("org.jboss.logging.provider", "jdk");
        return Validation.buildDefaultValidatorFactory().getValidator();
    }

    /** Handles one call as the HTTP server does, and answers the JSON it would send. */
    public static String handle(String httpMethod, String path, String rawQuery, String body) {
        RequestContext.reset();
        Route route = ROUTES.get(httpMethod.toUpperCase() + " " + path);
        if (route == null) {
            return JSON.toJSONString(CustomApiResult.fail("NOT_FOUND", "no API at " + httpMethod + " " + path));
        }
        Object result;
        try {
            boolean get = "GET".equalsIgnoreCase(httpMethod);
            Object[] args = bind(route.method, get ? null : body, get ? query(rawQuery) : null);
            Set<ConstraintViolation<Object>> violations = VALIDATOR.forExecutables()
                    .validateParameters(route.controller, route.method, args);
            if (!violations.isEmpty()) {
                ConstraintViolation<Object> v = violations.iterator().next();
                String field = v.getPropertyPath().toString().replaceFirst("^[^.]+\\.(arg\\d+\\.|[^.]+\\.)?", "");
                return JSON.toJSONString(CustomApiResult.fail("PARAM_INVALID", field + ": " + v.getMessage()));
            }
            result = route.method.invoke(route.controller, args);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            result = CustomApiResult.fail("500", String.valueOf(e.getCause()));
        } catch (Exception e) {
            result = CustomApiResult.fail("PARAM_INVALID", "cannot read the request: " + e.getMessage());
        }
        return JSON.toJSONString(result);
    }

    private static Object[] bind(Method method, String body, Map<String, Object> query) {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        boolean noBody = body == null || body.trim().isEmpty();
        JSONObject keys = query == null ? null : new JSONObject(query);
        for (int i = 0; i < params.length; i++) {
            Parameter p = params[i];
            if (p.isAnnotationPresent(ApiRequestBody.class)) {
                args[i] = noBody ? null : JSON.parseObject(body, p.getParameterizedType());
                continue;
            }
            if (keys == null) {
                keys = noBody ? new JSONObject() : JSON.parseObject(body);
            }
            args[i] = keys.getObject(p.getName(), p.getParameterizedType());
        }
        return args;
    }

    private static Map<String, Object> query(String rawQuery) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    // Finds the @ApiController classes under kd.bos.designer in the class path's folders and jars.
    private static Map<String, Route> scan() {
        Map<String, Route> routes = new TreeMap<>();
        try {
            List<String> names = new ArrayList<>();
            Enumeration<URL> roots = ApiGateway.class.getClassLoader().getResources(SCAN_PACKAGE);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(SCAN_PACKAGE) && name.endsWith(".class")) {
                            names.add(name);
                        }
                    }
                } else {
                    collect(new File(root.toURI()), SCAN_PACKAGE, names);
                }
            }
            for (String name : names) {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'));
                ApiMapping base = type.getAnnotation(ApiMapping.class);
                if (type.isAnnotationPresent(ApiController.class) && base != null) {
                    Object controller = type.getDeclaredConstructor().newInstance();
                    for (Method m : type.getMethods()) {
                        ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
                        ApiGetMapping get = m.getAnnotation(ApiGetMapping.class);
                        if (post != null) {
                            routes.put("POST " + base.value() + post.value(), new Route(controller, m));
                        }
                        if (get != null) {
                            routes.put("GET " + base.value() + get.value(), new Route(controller, m));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan the API controllers", e);
        }
        return routes;
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + "/" + f.getName(), names);
            } else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                names.add(prefix + "/" + f.getName());
            }
        }
    }
}
