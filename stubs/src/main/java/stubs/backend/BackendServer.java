// STAND-IN for the app's backend server, which cannot be had here (see the class comment).
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * STAND-IN for the app's backend, which cannot be had here: a small HTTP server (JDK
 * com.sun.net.httpserver) on localhost that answers the REST endpoints under
 * /api/native-reader/v1/ and the JSON-RPC methods at /api/native-reader/jsonrpc from the data files
 * in stubs/data/ (titles, issues, podcasts, users, start-page components, the app configuration),
 * the issues' replica pages (one-page PDFs in stubs/data/pages, at /media/<checksum>, and their
 * thumbnails drawn from them at /media/<checksum>.jpg) and, as the event collector's stand-in, the
 * batches of events at the path the configuration names. An issue
 * inserted into another is reached through that one and is in no list of issues. Logins, tokens,
 * favorites and device reports live in memory while it runs. Its clock is the
 * "today" of server.json. It cannot reach a store, so it confirms no purchase.
 * Start: main [port] (or -Dport=...); tests: BackendServer.start(0).
 */
public final class BackendServer implements AutoCloseable {
    static final String REST = "/api/native-reader/v1/";
    static final String JSON_RPC = "/api/native-reader/jsonrpc";

    private final ObjectMapper json = new ObjectMapper();
    private final JsonNodeFactory nodes = JsonNodeFactory.instance;
    private final HttpServer http;
    private final JsonNode server, configuration;
    private final List<JsonNode> titles, issues, listed, podcasts, users, components;
    private final LocalDate today;

    private final Map<String, String> tokens = new LinkedHashMap<>(); // token -> username, oldest first
    private final Map<String, Set<Integer>> favorites = new HashMap<>();
    private final Map<String, String> lastUserOfDevice = new HashMap<>();
    private final Map<String, String> previousUserOfDevice = new HashMap<>();
    private final Map<String, JsonNode> reports = new HashMap<>(); // device id -> last report
    private final Map<String, JsonNode> supportCodes = new LinkedHashMap<>();
    private final Map<String, String> bundleTokens = new HashMap<>(); // token -> issue id
    private final List<JsonNode> batches = new ArrayList<>(); // the event collector's batches, oldest first

    private final List<Route> routes = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        server = load("server.json");
        configuration = load("configuration.json");
        titles = list(load("titles.json"));
        issues = list(load("issues.json"));
        Set<String> inserts = new LinkedHashSet<>();
        issues.forEach(i -> i.path("insert_issues").forEach(insert -> inserts.add(insert.path("issue_id").asText())));
        listed = issues.stream().filter(i -> !inserts.contains(i.path("id").asText())).toList();
        podcasts = list(load("podcasts.json"));
        users = list(load("users.json"));
        components = list(load("startpage.json"));
        today = LocalDate.parse(server.path("today").asText());
        for (JsonNode user : users) {
            favorites.put(user.path("username").asText(), new LinkedHashSet<>(ints(user.path("favorite_title_ids"))));
        }
        routes();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the server on the port (0: a free one). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's API base URL setting is to point at. */
    public String baseUrl() {
        return "http://localhost:" + port();
    }

    /** The last report the device sent (Device.report's parameters), or null. */
    public JsonNode report(String deviceId) {
        synchronized (reports) {
            return reports.get(deviceId);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }

    // ---------------------------------------------------------------------------------- routes

    private void routes() {
        get("configuration", (rq, m) -> {
            // The event collector's url is a path on this server, which the answer makes whole.
            ObjectNode copy = configuration.deepCopy();
            JsonNode collector = prenlytics(copy);
            if (collector != null) ((ObjectNode) collector.path("config")).put("url", rq.baseUrl() + collectorPath());
            return ok(copy);
        });
        post("authentications/username", (rq, m) -> {
            JsonNode user = find(users, u -> u.path("username").asText().equalsIgnoreCase(rq.form("username"))
                    && u.path("password").asText().equals(rq.form("password")));
            return login(rq, user, "true".equals(rq.form("ask_polite")));
        });
        post("authentications/authorization-code", (rq, m) -> login(rq,
                find(users, u -> u.path("authorization_code").asText().equals(rq.form("authorization_code"))), true));
        get("authentications", (rq, m) -> {
            rq.requireUser();
            return new Answer(204, null);
        });
        delete("authentications", (rq, m) -> {
            rq.requireUser();
            synchronized (tokens) {
                tokens.remove(rq.bearer());
            }
            return new Answer(204, null);
        });
        get("me", (rq, m) -> {
            JsonNode user = rq.user();
            return ok(user == null ? nodes.objectNode().put("logged_in", false) : me(user));
        });
        get("me/jwt", (rq, m) -> {
            JsonNode user = rq.requireUser();
            ObjectNode claims = nodes.objectNode().put("sub", user.path("user_id").asText())
                    .put("customer_number", user.path("customer_number").asText()).put("iat", System.currentTimeMillis() / 1000);
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String jwt = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            return new Answer(200, jwt);
        });
        get("favorites/transfer", (rq, m) -> {
            String user = rq.requireUser().path("username").asText();
            return ok(nodes.objectNode().<ObjectNode>set("current_title_ids", array(favoritesOf(user)))
                    .set("previous_title_ids", array(favoritesOf(previousUserOfDevice.get(rq.device())))));
        });
        post("favorites/transfer", (rq, m) -> {
            String user = rq.requireUser().path("username").asText();
            Set<Integer> current = favorites.computeIfAbsent(user, u -> new LinkedHashSet<>());
            synchronized (current) {
                current.addAll(favoritesOf(previousUserOfDevice.get(rq.device())));
            }
            return ok(nodes.objectNode().set("title_ids", array(favoritesOf(user))));
        });
        put("titles/(\\d+)/favorite", (rq, m) -> favorite(rq, m, true));
        delete("titles/(\\d+)/favorite", (rq, m) -> favorite(rq, m, false));
        get("issues/([^/]+)/check-access", (rq, m) -> {
            JsonNode issue = issue(m.group(1));
            return issue == null ? error(404, "not_found", "No such issue")
                    : hasAccess(rq, issue) ? new Answer(204, null) : error(403, "access_denied", "The issue needs a subscription");
        });
        get("issues/search", (rq, m) -> search(rq));
        get("issues/carousel", (rq, m) -> carousel(rq));
        get("issues/collection", (rq, m) -> {
            List<JsonNode> found = sorted(listed.stream().filter(i -> inTitles(i, rq.intList("title_ids")) && inDates(i, rq)).toList());
            return issueList(found.size(), page(found, rq.integer("offset", 0), rq.integer("limit", found.size())));
        });
        get("issues/([^/]+)/meta", (rq, m) -> {
            JsonNode issue = issue(m.group(1));
            return issue == null ? error(404, "not_found", "No such issue") : ok(nodes.objectNode().set("issue", summary(issue)));
        });
        get("issues/([^/]+)/articles/(\\d+)/audio", (rq, m) -> {
            JsonNode issue = issue(m.group(1));
            JsonNode article = issue == null ? null : article(issue, Integer.parseInt(m.group(2)));
            if (article == null || !article.has("audio")) return error(404, "not_found", "No audio for this article");
            return hasAccess(rq, issue) ? ok(article.get("audio")) : error(403, "access_denied", "The issue needs a subscription");
        });
        get("titles", (rq, m) -> {
            int preferred = rq.integer("user_preferred_title_id", -1);
            List<JsonNode> ordered = new ArrayList<>(titles);
            ordered.sort(Comparator.comparing(t -> t.path("id").asInt() != preferred));
            ArrayNode list = nodes.arrayNode();
            ordered.forEach(t -> list.add(((ObjectNode) t.deepCopy()).without(List.of("templates", "interstitial_ads"))));
            return ok(nodes.objectNode().set("titles", list));
        });
        get("titles/(\\d+)/issues/latest", (rq, m) -> {
            List<JsonNode> found = issuesOf(Integer.parseInt(m.group(1)));
            return issueList(found.size(), page(found, 0, rq.integer("limit", found.size())));
        });
        get("titles/(\\d+)/issues", (rq, m) -> {
            List<String> ids = rq.values("issue_ids");
            List<JsonNode> found = issuesOf(Integer.parseInt(m.group(1))).stream().filter(i -> ids.contains(i.path("id").asText())).toList();
            return issueList(found.size(), found);
        });
        get("titles/(\\d+)/issues/backflashes", (rq, m) -> backflashes(Integer.parseInt(m.group(1)), rq.values("duration_offsets")));
        get("titles/(\\d+)/templates", (rq, m) -> {
            JsonNode title = title(Integer.parseInt(m.group(1)));
            if (title == null) return error(404, "not_found", "No such title");
            List<String> names = rq.values("template_names");
            ArrayNode found = nodes.arrayNode();
            title.path("templates").forEach(t -> {
                if (names.isEmpty() || names.contains(t.path("name").asText())) found.add(t);
            });
            return ok(nodes.objectNode().set("templates", found));
        });
        get("titles/(\\d+)/interstitial-ads", (rq, m) -> {
            JsonNode title = title(Integer.parseInt(m.group(1)));
            return title == null ? error(404, "not_found", "No such title")
                    : ok(nodes.objectNode().set("interstitial_ads", title.path("interstitial_ads")));
        });
        get("podcasts", (rq, m) -> {
            ArrayNode list = nodes.arrayNode();
            podcasts.forEach(p -> list.add(podcast(p)));
            return ok(list);
        });
        get("podcasts/([^/]+)", (rq, m) -> {
            JsonNode podcast = podcastBySlug(m.group(1));
            return podcast == null ? error(404, "not_found", "No such podcast") : ok(podcast(podcast));
        });
        get("podcasts/([^/]+)/episodes", (rq, m) -> {
            JsonNode podcast = podcastBySlug(m.group(1));
            if (podcast == null) return error(404, "not_found", "No such podcast");
            List<JsonNode> episodes = episodes(podcast);
            return ok(array(page(episodes, rq.integer("offset", 0), rq.integer("limit", episodes.size()))));
        });
        get("podcasts/([^/]+)/episodes/([^/]+)", (rq, m) -> {
            JsonNode episode = episode(m.group(1), m.group(2));
            return episode == null ? error(404, "not_found", "No such episode") : ok(episode);
        });
        get("podcasts/([^/]+)/episodes/([^/]+)/audio", (rq, m) -> {
            JsonNode episode = episode(m.group(1), m.group(2));
            if (episode == null) return error(404, "not_found", "No such episode");
            // A premium episode's audio (its listing has no audio_url) is for users with a subscription.
            JsonNode user = rq.user();
            if (episode.path("show_premium_label").asBoolean() && (user == null || user.path("subscriptions").isEmpty())) {
                return error(403, "access_denied", "The episode needs a subscription");
            }
            String url = episode.path("audio_url").asText("https://media.reader.example/audio/" + episode.path("guid").asText() + ".mp3");
            return ok(nodes.objectNode().put("audio_url", url));
        });
        get("startpage-components/(\\d+)/articles", (rq, m) -> componentArticles(Integer.parseInt(m.group(1))));
        get("startpage-components/(\\d+)/podcasts", (rq, m) -> componentPodcasts(Integer.parseInt(m.group(1))));
        routes.add(new Route("POST", Pattern.compile(Pattern.quote(JSON_RPC)), (rq, m) -> jsonRpc(rq)));
        if (collectorPath() != null) routes.add(new Route("POST", Pattern.compile(Pattern.quote(collectorPath())), (rq, m) -> collect(rq)));
        routes.add(new Route("GET", Pattern.compile("/media/([\\w-]+)"), (rq, m) -> {
            byte[] pdf = pagePdf(m.group(1));
            return pdf == null ? error(404, "not_found", "No such media") : new Answer(200, pdf);
        }));
        // a page's thumbnail: its PDF drawn by PDFBox into a JPEG image, a pixel a point
        routes.add(new Route("GET", Pattern.compile("/media/([\\w-]+)\\.jpg"), (rq, m) -> {
            byte[] pdf = pagePdf(m.group(1));
            if (pdf == null) return error(404, "not_found", "No such media");
            try (PDDocument document = Loader.loadPDF(pdf)) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(new PDFRenderer(document).renderImage(0, 1f, ImageType.RGB), "jpg", jpeg);
                return new Answer(200, jpeg.toByteArray());
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }));
        routes.add(new Route("GET", Pattern.compile("/bundles/([^/]+)"), (rq, m) -> {
            String issueId = bundleTokens.get(rq.query("token"));
            return issueId == null || !issueId.equals(m.group(1)) ? error(403, "access_denied", "No valid bundle token") : ok(issue(issueId));
        }));
    }

    /** The replica page's one-page PDF in stubs/data/pages; null when there is none. */
    private static byte[] pagePdf(String checksum) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubs/data/pages/" + checksum + ".pdf")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // ----------------------------------------------------------------------------- REST answers

    private Answer login(Request rq, JsonNode user, boolean askPolite) {
        if (user == null) return error(400, "invalid_credentials", "Wrong user name or password");
        String username = user.path("username").asText();
        String token = UUID.randomUUID().toString();
        synchronized (tokens) {
            List<String> own = tokens.entrySet().stream().filter(e -> e.getValue().equals(username)).map(Map.Entry::getKey).toList();
            if (own.size() >= user.path("max_tokens").asInt(Integer.MAX_VALUE)) {
                if (askPolite) return error(400, "max_user_tokens_reached", "Too many devices are logged in");
                tokens.remove(own.get(0));
            }
            tokens.put(token, username);
            String last = lastUserOfDevice.put(rq.device(), username);
            if (last != null && !last.equals(username)) previousUserOfDevice.put(rq.device(), last);
        }
        return ok(nodes.objectNode().put("access_token", token));
    }

    private ObjectNode me(JsonNode user) {
        ObjectNode me = nodes.objectNode().put("logged_in", true);
        me.putObject("global_event_data").put("user_id", user.path("user_id").asText())
                .put("customer_number", user.path("customer_number").asText());
        me.set("favorite_title_ids", array(favoritesOf(user.path("username").asText())));
        return me;
    }

    private Answer favorite(Request rq, Matcher m, boolean add) {
        String user = rq.requireUser().path("username").asText();
        int titleId = Integer.parseInt(m.group(1));
        if (title(titleId) == null) return error(404, "not_found", "No such title");
        Set<Integer> own = favorites.computeIfAbsent(user, u -> new LinkedHashSet<>());
        synchronized (own) {
            if (add) own.add(titleId); else own.remove(titleId);
        }
        return new Answer(204, null);
    }

    /** Free issues are open to all; the others to a user who subscribes to the issue's title. */
    private boolean hasAccess(Request rq, JsonNode issue) {
        if ("free".equals(issue.path("entitlement").asText())) return true;
        JsonNode user = rq.user();
        return user != null && ints(user.path("subscriptions")).contains(issue.path("title_id").asInt());
    }

    private Answer search(Request rq) {
        String text = rq.query("search_text").toLowerCase(Locale.ROOT);
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode issue : sorted(listed)) {
            JsonNode title = title(issue.path("title_id").asInt());
            if (!inTitles(issue, rq.intList("title_ids")) || !inDates(issue, rq) || !title.path("user_searchable").asBoolean()) continue;
            for (JsonNode article : issue.path("articles")) {
                String headline = article.path("headline").asText(), body = article.path("text").asText();
                if (text.isEmpty() || !(headline + "\n" + body).toLowerCase(Locale.ROOT).contains(text)) continue;
                // an issue read as replica is hit on the article's page (with its boxes there), another on the article
                boolean replica = "replica".equals(issue.path("default_view").asText());
                ObjectNode hit = nodes.objectNode().put("type", replica ? "replica" : "article").put("headline", headline)
                        .put("excerpt", excerpt(body, text)).put("description", issue.path("name").asText());
                hit.putObject("issue").put("id", issue.path("id").asText()).put("title_id", issue.path("title_id").asInt())
                        .put("publication_date", issue.path("publication_date").asText());
                hit.putObject("title").put("id", title.path("id").asInt()).put("name", title.path("name").asText());
                hit.putObject("section").put("name", sectionOf(issue, article.path("id").asInt()));
                if (!replica) hit.putObject("article").put("id", article.path("id").asInt());
                int page = article.path("page_number").asInt();
                ArrayNode hitBoxes = nodes.arrayNode();
                for (JsonNode spread : issue.path("replica_spreads")) {
                    if (spread.path("first_page_no").asInt() <= page && page <= spread.path("last_page_no").asInt()) {
                        hit.putObject("replica").put("spread_id", spread.path("id").asInt()).put("page_number", page);
                        // the article's boxes on its page, each marked with the searched words
                        spread.path("pages").forEach(p -> p.path("boxes").forEach(box -> {
                            if (p.path("page_no").asInt() != page || box.path("article_id").asInt() != article.path("id").asInt()) return;
                            hitBoxes.addObject().put("type", box.path("type").asText()).put("word", rq.query("search_text"))
                                    .put("left", box.path("left").asDouble()).put("top", box.path("top").asDouble())
                                    .put("width", box.path("width").asDouble()).put("height", box.path("height").asDouble());
                        }));
                    }
                }
                hit.set("media", issue.path("thumbnail"));
                hit.set("hit_boxes", hitBoxes);
                hits.add(hit);
            }
        }
        return ok(nodes.objectNode().put("total_count", hits.size())
                .set("search_results", array(page(hits, rq.integer("offset", 0), rq.integer("limit", hits.size())))));
    }

    private static String excerpt(String body, String text) {
        int at = Math.max(0, body.toLowerCase(Locale.ROOT).indexOf(text));
        int from = Math.max(0, at - 40);
        return (from > 0 ? "…" : "") + body.substring(from, Math.min(body.length(), at + text.length() + 60));
    }

    /**
     * Issues of the titles published from start_day days before today over number_of_days days;
     * with count_issues_per_title, instead the number_of_days latest issues of each title up to
     * that day.
     */
    private Answer carousel(Request rq) {
        List<Integer> titleIds = rq.intList("title_ids");
        int days = rq.integer("number_of_days", 7);
        LocalDate last = today.minusDays(rq.integer("start_day", 0));
        List<JsonNode> found = new ArrayList<>();
        if (Boolean.parseBoolean(rq.query("count_issues_per_title"))) {
            for (JsonNode title : titles) {
                if (!titleIds.isEmpty() && !titleIds.contains(title.path("id").asInt())) continue;
                found.addAll(page(issuesOf(title.path("id").asInt()).stream().filter(i -> !date(i).isAfter(last)).toList(), 0, days));
            }
        } else {
            LocalDate first = last.minusDays(days - 1);
            found.addAll(listed.stream().filter(i -> inTitles(i, titleIds) && !date(i).isBefore(first) && !date(i).isAfter(last)).toList());
        }
        found = sorted(found);
        return issueList(found.size(), found);
    }

    /** For each ISO period, the title's latest issue published on or before today less it. */
    private Answer backflashes(int titleId, List<String> offsets) {
        List<JsonNode> found = new ArrayList<>();
        for (String offset : offsets) {
            Period period;
            try {
                period = Period.parse(offset);
            } catch (RuntimeException e) {
                return error(400, "invalid_duration", "Not an ISO-8601 period: " + offset);
            }
            LocalDate day = today.minus(period);
            issuesOf(titleId).stream().filter(i -> !date(i).isAfter(day)).findFirst()
                    .filter(i -> !found.contains(i)).ifPresent(found::add);
        }
        return issueList(found.size(), found);
    }

    private Answer componentArticles(int componentId) {
        JsonNode component = find(components, c -> c.path("id").asInt() == componentId && "articles".equals(c.path("type").asText()));
        if (component == null) return error(404, "not_found", "No such articles component");
        ArrayNode articles = nodes.arrayNode();
        for (JsonNode issue : sorted(listed.stream().filter(i -> inTitles(i, ints(component.path("title_ids")))).toList())) {
            for (JsonNode article : issue.path("articles")) {
                if (articles.size() == component.path("limit").asInt()) break;
                ObjectNode item = articles.addObject().put("id", article.path("id").asLong())
                        .put("title_id", issue.path("title_id").asInt()).put("issue_id", issue.path("id").asText())
                        .put("headline", article.path("headline").asText()).put("excerpt", article.path("excerpt").asText())
                        .put("page_number", article.path("page_number").asInt())
                        .put("section_name", sectionOf(issue, article.path("id").asInt()));
                item.set("thumbnail", issue.path("thumbnail"));
                if (article.has("audio")) item.put("audio_duration", (int) Math.round(article.path("audio").path("duration").asDouble()));
            }
        }
        return ok(nodes.objectNode().set("articles", articles));
    }

    private Answer componentPodcasts(int componentId) {
        JsonNode component = find(components, c -> c.path("id").asInt() == componentId && "podcasts".equals(c.path("type").asText()));
        if (component == null) return error(404, "not_found", "No such podcasts component");
        List<ObjectNode> entries = new ArrayList<>();
        for (JsonNode slug : component.path("podcast_slugs")) {
            JsonNode podcast = podcastBySlug(slug.asText());
            if (podcast == null) continue;
            for (JsonNode episode : episodes(podcast)) {
                ObjectNode entry = nodes.objectNode();
                entry.set("podcast", podcast(podcast));
                entry.set("episode", episode);
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparing((ObjectNode e) -> e.path("episode").path("publish_date").asText()).reversed());
        return ok(nodes.objectNode().set("episodes", array(page(entries, 0, component.path("limit").asInt()))));
    }

    // ------------------------------------------------------------------------- event collector

    /**
     * The stand-in of the event collector the configuration's prenlytics module names: a batch with
     * the module's api key and a list of events is kept in memory and accepted.
     */
    private Answer collect(Request rq) {
        String apiKey = prenlytics(configuration).path("config").path("api_key").asText();
        if (!apiKey.equals(rq.exchange.getRequestHeaders().getFirst("X-Api-Key"))) return error(401, "invalid_api_key", "Unknown api key");
        JsonNode batch;
        try {
            batch = json.readTree(rq.body);
        } catch (IOException e) {
            return error(400, "bad_request", "The batch is not JSON");
        }
        if (!batch.path("events").isArray()) return error(400, "bad_request", "The batch has no events");
        synchronized (batches) {
            batches.add(batch.path("events"));
        }
        return new Answer(202, null);
    }

    /** The batches of events the collector has taken, oldest first, each the list of its events. */
    public List<JsonNode> collectedBatches() {
        synchronized (batches) {
            return new ArrayList<>(batches);
        }
    }

    private static JsonNode prenlytics(JsonNode configuration) {
        return find(list(configuration.path("statistics").path("modules")), m -> "prenlytics".equals(m.path("type").asText()));
    }

    /** The collector's path on this server, as the configuration names it; null without a collector. */
    private String collectorPath() {
        JsonNode module = prenlytics(configuration);
        return module == null ? null : module.path("config").path("url").asText();
    }

    // ---------------------------------------------------------------------------------- JSON-RPC

    private Answer jsonRpc(Request rq) {
        JsonNode call;
        try {
            call = json.readTree(rq.body);
        } catch (IOException e) {
            return ok(rpcError(null, "parse_error", "The call is not JSON"));
        }
        JsonNode p = call.path("params");
        JsonNode id = call.get("id");
        String method = call.path("method").asText();
        try {
            JsonNode result = switch (method) {
                case "Issue.get" -> {
                    JsonNode issue = readableIssue(rq, p.path("issue_id").asText());
                    ObjectNode copy = issue.deepCopy();
                    copy.withArray("articles").forEach(a -> ((ObjectNode) a).remove(List.of("text", "excerpt", "audio", "slug", "page_number")));
                    // The replica pages are served here, each one a one-page PDF named by its checksum, with its thumbnail.
                    copy.withArray("replica_spreads").forEach(s -> s.path("pages").forEach(page -> ((ObjectNode) page.path("image"))
                            .put("url", rq.baseUrl() + "/media/" + page.path("image").path("checksum").asText())
                            .put("thumbnail_url", rq.baseUrl() + "/media/" + page.path("image").path("checksum").asText() + ".jpg")));
                    yield copy.without("entitlement");
                }
                case "Issue.articles" -> {
                    JsonNode issue = readableIssue(rq, p.path("issue_id").asText());
                    List<Integer> ids = ints(p.path("article_ids"));
                    ArrayNode articles = nodes.arrayNode();
                    for (JsonNode a : issue.path("articles")) {
                        if (!ids.contains(a.path("id").asInt())) continue;
                        ObjectNode article = articles.addObject().put("id", a.path("id").asInt())
                                .put("external_id", issue.path("id").asText() + "-" + a.path("id").asInt())
                                .put("name", a.path("headline").asText()).put("slug", a.path("slug").asText())
                                .put("section_slug", sectionSlugOf(issue, a.path("id").asInt())).put("type", "article");
                        if (p.path("with_document").asBoolean()) article.put("document", a.path("text").asText());
                    }
                    yield articles;
                }
                case "Issue.bundleToken" -> {
                    String issueId = readableIssue(rq, p.path("issue_id").asText()).path("id").asText();
                    String token = UUID.randomUUID().toString();
                    synchronized (bundleTokens) {
                        bundleTokens.values().remove(issueId);
                        bundleTokens.put(token, issueId);
                    }
                    yield nodes.objectNode().put("token", token).put("url", rq.baseUrl() + "/bundles/" + issueId + "?token=" + token);
                }
                case "Title.groups" -> configuration.path("title_groups");
                case "Device.customStrings" -> new TextNode(server.path("custom_strings").toString());
                case "Article.share" -> {
                    JsonNode issue = issue(p.path("issue_id").asText());
                    if (issue == null || article(issue, p.path("article_id").asInt()) == null) throw new RpcError("not_found", "No such article");
                    if (!title(issue.path("title_id").asInt()).path("article_sharing_allowed").asBoolean()) {
                        throw new RpcError("sharing_not_allowed", "The title's articles cannot be shared");
                    }
                    yield new TextNode(server.path("share_base_url").asText() + "/a/" + issue.path("id").asText() + "/" + p.path("article_id").asInt());
                }
                case "Spread.share" -> {
                    int spreadId = p.path("spread_id").asInt();
                    JsonNode issue = find(issues, i -> find(list(i.path("replica_spreads")), s -> s.path("id").asInt() == spreadId) != null);
                    if (issue == null) throw new RpcError("not_found", "No such spread");
                    yield new TextNode(server.path("share_base_url").asText() + "/s/" + issue.path("id").asText() + "/" + spreadId);
                }
                case "Device.report" -> {
                    synchronized (reports) {
                        reports.put(rq.device(), p);
                    }
                    yield nodes.booleanNode(true);
                }
                case "Device.supportCode" -> {
                    String code;
                    synchronized (supportCodes) {
                        code = String.format("SC-%04d", supportCodes.size() + 1);
                        supportCodes.put(code, p.path("data"));
                    }
                    yield nodes.objectNode().put("code", code);
                }
                case "Device.purchase" -> purchase(p);
                default -> throw new RpcError("method_not_found", "No method " + method);
            };
            ObjectNode answer = nodes.objectNode().put("jsonrpc", "2.0");
            answer.set("id", id);
            answer.set("result", result);
            return ok(answer);
        } catch (RpcError e) {
            return ok(rpcError(id, e.code, e.getMessage()));
        }
    }

    private JsonNode readableIssue(Request rq, String issueId) {
        JsonNode issue = issue(issueId);
        if (issue == null) throw new RpcError("not_found", "No such issue");
        if (!hasAccess(rq, issue)) throw new RpcError("access_denied", "The issue needs a subscription");
        return issue;
    }

    /**
     * Checks the purchase against the app configuration; confirming the purchase token itself needs
     * the store's records, which this stand-in cannot reach, so no purchase is confirmed.
     */
    private JsonNode purchase(JsonNode p) {
        if (!server.path("package_name").asText().equals(p.path("package_name").asText())) {
            throw new RpcError("purchase_validation_failed", "Unknown package");
        }
        JsonNode product = find(list(configuration.path("in_app_products")),
                pr -> pr.path("product_name").asText().equals(p.path("product_name").asText()) && pr.path("active").asBoolean());
        if (product == null) throw new RpcError("purchase_validation_failed", "Unknown or inactive product");
        if (p.has("resource_id")) {
            JsonNode issue = issue(p.path("resource_id").asText());
            if (issue == null || !ints(product.path("title_ids")).contains(issue.path("title_id").asInt())) {
                throw new RpcError("purchase_validation_failed", "The product does not sell this issue");
            }
        }
        throw new RpcError("purchase_validation_failed", "The store's records cannot be reached to confirm the purchase");
    }

    private ObjectNode rpcError(JsonNode id, String code, String message) {
        ObjectNode answer = nodes.objectNode().put("jsonrpc", "2.0");
        answer.set("id", id);
        answer.putObject("error").put("code", code).put("message", message);
        return answer;
    }

    // ------------------------------------------------------------------------------ data access

    private JsonNode title(int id) {
        return find(titles, t -> t.path("id").asInt() == id);
    }

    private JsonNode issue(String id) {
        return find(issues, i -> i.path("id").asText().equals(id));
    }

    private static JsonNode article(JsonNode issue, int id) {
        return find(list(issue.path("articles")), a -> a.path("id").asInt() == id);
    }

    private List<JsonNode> issuesOf(int titleId) {
        return sorted(listed.stream().filter(i -> i.path("title_id").asInt() == titleId).toList());
    }

    private static String sectionOf(JsonNode issue, int articleId) {
        JsonNode section = find(list(issue.path("sections")), s -> ints(s.path("article_ids")).contains(articleId));
        return section == null ? null : section.path("name").asText();
    }

    private static String sectionSlugOf(JsonNode issue, int articleId) {
        JsonNode section = find(list(issue.path("sections")), s -> ints(s.path("article_ids")).contains(articleId));
        return section == null ? null : section.path("slug").asText();
    }

    private JsonNode podcastBySlug(String slug) {
        return find(podcasts, p -> p.path("slug").asText().equals(slug));
    }

    private static ObjectNode podcast(JsonNode podcast) {
        return ((ObjectNode) podcast.deepCopy()).without("episodes");
    }

    private static List<JsonNode> episodes(JsonNode podcast) {
        List<JsonNode> episodes = new ArrayList<>(list(podcast.path("episodes")));
        episodes.sort(Comparator.comparing((JsonNode e) -> e.path("publish_date").asText()).reversed());
        return episodes;
    }

    private JsonNode episode(String podcastSlug, String episodeSlug) {
        JsonNode podcast = podcastBySlug(podcastSlug);
        return podcast == null ? null : find(list(podcast.path("episodes")), e -> e.path("slug").asText().equals(episodeSlug));
    }

    private List<Integer> favoritesOf(String username) {
        Set<Integer> own = username == null ? null : favorites.get(username);
        if (own == null) return List.of();
        synchronized (own) {
            return new ArrayList<>(own);
        }
    }

    private ObjectNode summary(JsonNode issue) {
        ObjectNode summary = nodes.objectNode().put("id", issue.path("id").asText()).put("title_id", issue.path("title_id").asInt())
                .put("name", issue.path("name").asText()).put("publication_date", issue.path("publication_date").asText());
        summary.set("thumbnail", issue.path("thumbnail"));
        return summary;
    }

    private Answer issueList(int total, List<JsonNode> page) {
        ArrayNode list = nodes.arrayNode();
        page.forEach(i -> list.add(summary(i)));
        return ok(nodes.objectNode().put("total_count", total).set("issues", list));
    }

    private static LocalDate date(JsonNode issue) {
        return LocalDate.parse(issue.path("publication_date").asText());
    }

    private static List<JsonNode> sorted(List<JsonNode> issues) {
        List<JsonNode> copy = new ArrayList<>(issues);
        copy.sort(Comparator.comparing(BackendServer::date).reversed());
        return copy;
    }

    private static boolean inTitles(JsonNode issue, List<Integer> titleIds) {
        return titleIds.isEmpty() || titleIds.contains(issue.path("title_id").asInt());
    }

    private static boolean inDates(JsonNode issue, Request rq) {
        String from = rq.query("from_date"), to = rq.query("to_date");
        LocalDate day = date(issue);
        return (from.isEmpty() || !day.isBefore(LocalDate.parse(from))) && (to.isEmpty() || !day.isAfter(LocalDate.parse(to)));
    }

    private static <T> List<T> page(List<T> items, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), items.size());
        return items.subList(from, Math.min(items.size(), from + Math.max(limit, 0)));
    }

    private static <T extends JsonNode> T find(List<T> items, java.util.function.Predicate<JsonNode> test) {
        return items.stream().filter(test).findFirst().orElse(null);
    }

    private static List<JsonNode> list(JsonNode array) {
        List<JsonNode> items = new ArrayList<>();
        array.forEach(items::add);
        return items;
    }

    private static List<Integer> ints(JsonNode array) {
        List<Integer> items = new ArrayList<>();
        array.forEach(n -> items.add(n.asInt()));
        return items;
    }

    private ArrayNode array(List<?> items) {
        return json.valueToTree(items);
    }

    private JsonNode load(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubs/data/" + name)) {
            if (in == null) throw new IOException("Missing data file stubs/data/" + name);
            return json.readTree(in);
        }
    }

    // ---------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request rq = new Request(exchange);
            String path = exchange.getRequestURI().getPath();
            answer = rq.clientKnown() ? null : error(403, "invalid_client", "Unknown client credentials");
            for (int i = 0; answer == null && i < routes.size(); i++) {
                Route route = routes.get(i);
                Matcher m = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) answer = route.handler.answer(rq, m);
            }
            if (answer == null) answer = error(404, "not_found", "No such endpoint");
        } catch (Unauthorized e) {
            answer = error(401, "unauthorized", "The user token is not valid");
        } catch (RuntimeException e) {
            answer = error(400, "bad_request", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.body == null ? null : answer.body instanceof byte[] bytes ? bytes
                : (answer.body instanceof String s ? s : json.writeValueAsString(answer.body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.body instanceof byte[] ? "application/pdf"
                : answer.body instanceof String ? "text/plain; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(answer.status, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void get(String path, Handler handler) {
        routes.add(new Route("GET", Pattern.compile(REST + path), handler));
    }

    private void post(String path, Handler handler) {
        routes.add(new Route("POST", Pattern.compile(REST + path), handler));
    }

    private void put(String path, Handler handler) {
        routes.add(new Route("PUT", Pattern.compile(REST + path), handler));
    }

    private void delete(String path, Handler handler) {
        routes.add(new Route("DELETE", Pattern.compile(REST + path), handler));
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private Answer error(int status, String code, String message) {
        return new Answer(status, nodes.objectNode().put("code", code).put("message", message));
    }

    private record Answer(int status, Object body) {}

    private record Route(String method, Pattern path, Handler handler) {}

    private interface Handler {
        Answer answer(Request rq, Matcher m);
    }

    private static final class Unauthorized extends RuntimeException {}

    private static final class RpcError extends RuntimeException {
        final String code;

        RpcError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: query, form fields, body and the caller's headers. */
    private final class Request {
        final HttpExchange exchange;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final String body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(exchange.getRequestURI().getRawQuery(), query);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body, form);
        }

        private void parse(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                into.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String query(String name) {
            return query.getOrDefault(name, "");
        }

        String form(String name) {
            return form.getOrDefault(name, "");
        }

        int integer(String name, int fallback) {
            String value = query(name);
            return value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        List<String> values(String name) {
            return query(name).isEmpty() ? List.of() : List.of(query(name).split(","));
        }

        List<Integer> intList(String name) {
            return values(name).stream().map(Integer::parseInt).toList();
        }

        String device() {
            return String.valueOf(exchange.getRequestHeaders().getFirst("X-Synenia-Content-Device-Id"));
        }

        String baseUrl() {
            return "http://localhost:" + port();
        }

        /** The client named by base64("id|secret") must be one of server.json's clients. */
        boolean clientKnown() {
            String header = exchange.getRequestHeaders().getFirst("X-Synenia-Content-Client-Authorize");
            String path = exchange.getRequestURI().getPath();
            if (header == null) return path.matches("/(bundles|media)/.*") || path.equals(collectorPath());
            String[] idAndSecret = new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8).split("\\|", 2);
            return idAndSecret.length == 2 && find(list(server.path("clients")),
                    c -> c.path("client_id").asText().equals(idAndSecret[0]) && c.path("client_secret").asText().equals(idAndSecret[1])) != null;
        }

        String bearer() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header == null || !header.startsWith("Bearer ") ? "" : header.substring(7).trim();
        }

        /** The signed-in user; null without a token; a token that is not valid is unauthorized. */
        JsonNode user() {
            String token = bearer();
            if (token.isEmpty()) return null;
            String username;
            synchronized (tokens) {
                username = tokens.get(token);
            }
            if (username == null) throw new Unauthorized();
            return find(users, u -> u.path("username").asText().equals(username));
        }

        JsonNode requireUser() {
            JsonNode user = user();
            if (user == null) throw new Unauthorized();
            return user;
        }
    }
}
