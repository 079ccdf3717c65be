/*
 * Sits between portal clients and a PlatformStore. It tracks sessions, limits sign-in attempts
 * across all clients, and checks that a session is active, and for most writes that it belongs to
 * an account, before handing the work to the store. It also issues single-use join tokens that
 * expire after 30 seconds. The request method decodes one REQUEST frame, dispatches on its
 * operation byte, and packs either an ok reply or a failure reply carrying the exception message.
 * Session objects are shared: password changes and logout close them, and pending tickets keep
 * references to them until the ticket is consumed or pruned.
 */
package com.zendanix.platform;

import com.zendanix.building.BlockData;
import com.zendanix.clothing.ClothingKind;
import com.zendanix.network.Protocol;
import com.zendanix.player.AvatarStyle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PortalBackend implements AutoCloseable {
  /**
   * A null accountId marks a guest. active() needs both the valid flag and the fixed expiry, so a
   * closed session never becomes active again and an open one cannot be extended, only replaced.
   */
  public static final class Session {
    final String accountId, name;
    final boolean admin;
    /**
     * Only guests use this in-memory style; member styles are written to the store.
     */
    volatile AvatarStyle guestStyle = AvatarStyle.DEFAULT;
    volatile boolean valid = true;
    /**
     * Digest of the remember-me token tied to this session, so that REMEMBER, FORGET and LOGOUT
     * can revoke it in the store; it is set by RESUME sign-in or by REMEMBER.
     */
    volatile String rememberedDigest;
    /**
     * 12 hours in nanoseconds is 12*60*60*1,000,000,000 = 43,200,000,000,000; the leading 12L
     * keeps the product in long arithmetic so it cannot overflow int.
     */
    final long expires = System.nanoTime() + 12L * 60 * 60 * 1_000_000_000L;
    Session(String i, String n, boolean a) {
      accountId = i;
      name = n;
      admin = a;
    }

    public boolean guest() {
      return accountId == null;
    }

    public boolean active() {
      return valid && System.nanoTime() < expires;
    }

    public void close() {
      valid = false;
    }

    /**
     * Matches the same object, or two account sessions with equal ids; a guest compared with a
     * different session never matches because its accountId is null.
     */
    public boolean sameIdentity(Session other) {
      return this == other || (accountId != null && accountId.equals(other.accountId));
    }
  }

  public record Ticket(Session session, String game) {
  }

  private final PlatformStore store;

  /**
   * A join token waiting for consume, with its expiry on the System.nanoTime clock.
   */
  private record Pending(Session session, String game, long expires) {
  }

  /**
   * Holds account sessions only, never guests, and is pruned of inactive ones on each sign-in;
   * password() scans it to close sibling sessions.
   */
  private final Set<Session> accountSessions = ConcurrentHashMap.newKeySet();
  /**
   * Gives guest names Guest_1, Guest_2 and so on, unique for the lifetime of this backend.
   */
  private final AtomicInteger guests = new AtomicInteger();
  private final SecureRandom random = new SecureRandom();
  /**
   * A plain HashMap, touched only inside the synchronized ticket and consume methods.
   */
  private final Map<String, Pending> tickets = new HashMap<>();
  /**
   * The start of the current rate window and the attempt count, both guarded by synchronized(this)
   * in authenticate.
   */
  private long authWindow = System.nanoTime();
  private int authAttempts;

  public PortalBackend(PlatformStore store) {
    this.store = store;
  }

  public Session guest() {
    return new Session(null, "Guest_" + guests.incrementAndGet(), false);
  }

  /**
   * The rate check runs before anything else, so GUEST requests and failed logins use up attempts
   * too. The window resets only when a call arrives more than 60 s after it started: the 31st
   * attempt at 40 s fails, and a call at 61 s resets the count to 1. RESUME treats the password
   * argument as a remember token.
   */
  public Session authenticate(String mode, String name, String password) throws IOException {
    // At most 30 attempts per one-minute window, shared by all clients.
    synchronized (this) {
      long now = System.nanoTime();
      if (now - authWindow > 60_000_000_000L) {
        authWindow = now;
        authAttempts = 0;
      }
      if (++authAttempts > 30)
        throw new IOException("Demasiados intentos. Espera un minuto.");
    }
    if (mode.equals("GUEST"))
      return guest();
    // The store is expected to throw on bad credentials, and that exception reaches the caller as
    // is.
    var account = switch (mode) {
      case "LOGIN" -> store.login(name, password);
      case "REGISTER" -> store.register(name, password);
      case "RESUME" -> store.resume(password);
      default -> throw new IOException("Acceso no valido");
    };
    // Pruning before adding keeps expired sessions from piling up in the set.
    accountSessions.removeIf(s -> !s.active());
    Session session = new Session(account.id(), account.name(), account.admin());
    if (mode.equals("RESUME"))
      session.rememberedDigest = PlatformStore.sessionDigest(password);
    accountSessions.add(session);
    return session;
  }

  /**
   * Guests get a fixed 50 bricks and their in-memory style; member data is re-read from the store
   * on every call.
   */
  public PortalProtocol.Profile profile(Session s) throws IOException {
    active(s);
    if (s.guest())
      return new PortalProtocol.Profile(s.name, "GUEST", 50L, s.guestStyle);
    var a = store.account(s.accountId);
    return new PortalProtocol.Profile(a.name(), a.admin() ? "ADMIN" : "MEMBER", a.bricks(), a.style(), a.inventory(),
        store.shirtInfos(a.shirts()));
  }

  public PortalProtocol.Profile appearance(Session s, AvatarStyle style) throws IOException {
    active(s);
    if (s.guest()) {
      // Guests may change only the parts of the style not checked here: body, animation,
      // accessories, cape and clothes must all stay at their defaults.
      if (style.body() != 0 || style.animation() != 0 || style.hasAccessories() || style.cape() || !style.clothes().isEmpty())
        throw new IOException("Los accesorios, personajes y animaciones de Marketplace requieren cuenta.");
      s.guestStyle = style;
    } else
      store.appearance(s.accountId, style);
    // Returns a freshly built profile, so the client sees what was actually saved.
    return profile(s);
  }

  /**
   * Reads the admin flag from the stored account rather than from the session, so a change to the
   * account applies to sessions that are already open.
   */
  private boolean admin(Session s) throws IOException {
    return !s.guest() && store.account(s.accountId).admin();
  }

  /**
   * Rejects closed sessions and guests and returns the current stored account record.
   */
  private PlatformStore.Account member(Session s) throws IOException {
    active(s);
    if (s.guest())
      throw new IOException("Los Guest no pueden crear, publicar ni dar likes. Registra una cuenta.");
    return store.account(s.accountId);
  }

  public String create(Session s, String title, String description, List<BlockData> blocks) throws IOException {
    return store.create(member(s), title, description, blocks).id();
  }

  public void publish(Session s, String id, boolean published) throws IOException {
    store.publish(member(s), id, published);
  }

  public void like(Session s, String id, boolean liked) throws IOException {
    store.like(member(s), id, liked);
  }

  /**
   * changePassword runs first; if it throws, the other sessions stay open. The calling session
   * itself is never closed.
   */
  public void password(Session s, String current, String next) throws IOException {
    String id = member(s).id();
    store.changePassword(id, current, next);
    // Log out every other session of the same account.
    for (Session other : accountSessions)
      if (other != s && id.equals(other.accountId))
        other.close();
  }

  /**
   * Pages hold 20 games and must be in 0..100. The offset is clamped to the list size, so a page
   * past the end returns no cards but still reports the requested page. With 45 games, page 2
   * covers items 40..44 and page 3 gives offset min(45, 60) = 45 and no cards.
   */
  public PortalProtocol.Catalog catalog(Session s, boolean ownOnly, int page, Map<String, Integer> online, int capacity)
      throws IOException {
    active(s);
    if (page < 0 || page > 100)
      throw new IOException("Pagina no valida");
    var all = store.visible(s.accountId, admin(s), ownOnly);
    int offset = Math.min(all.size(), page * 20);
    List<PortalProtocol.GameCard> cards = new ArrayList<>();
    for (var g : all.subList(offset, Math.min(all.size(), offset + 20)))
      cards.add(new PortalProtocol.GameCard(g.id(), g.title(), g.description(), g.ownerName(), g.likes().size(),
          !s.guest() && g.likes().contains(s.accountId), g.published(), g.owner().equals(s.accountId),
          online.getOrDefault(g.id(), 0), capacity));
    return new PortalProtocol.Catalog(page, all.size(), cards);
  }

  /**
   * Clamps to the last page. With 45 items, (45-1)/20 = 2, so a request for page 5 becomes 2. With
   * 0 items, (-1)/20 truncates to 0, so page 0 is returned.
   */
  private static int page(int requested, int total) throws IOException {
    if (requested < 0 || requested > 100)
      throw new IOException("Pagina no valida");
    return Math.min(requested, Math.max(0, (total - 1) / 20));
  }

  /**
   * Unlike catalog, the reply carries the clamped page number, not the requested one.
   */
  private PortalProtocol.Catalog cards(Session s, List<PlatformStore.Game> all, int requested,
      Map<String, Integer> online, int capacity) throws IOException {
    int page = page(requested, all.size());
    int offset = page * 20;
    List<PortalProtocol.GameCard> result = new ArrayList<>();
    for (var g : all.subList(offset, Math.min(all.size(), offset + 20)))
      result.add(new PortalProtocol.GameCard(g.id(), g.title(), g.description(), g.ownerName(), g.likes().size(),
          !s.guest() && g.likes().contains(s.accountId), g.published(), g.owner().equals(s.accountId),
          online.getOrDefault(g.id(), 0), capacity));
    return new PortalProtocol.Catalog(page, all.size(), result);
  }

  public PortalProtocol.Catalog searchGames(Session s, String query, boolean own, int page,
      Map<String, Integer> online, int capacity) throws IOException {
    active(s);
    return cards(s, store.searchGames(s.accountId, admin(s), own, query), page, online, capacity);
  }

  /**
   * Exposes only name, admin flag and style, leaving out bricks, inventory and shirts.
   */
  private static PortalProtocol.PublicUser publicUser(PlatformStore.Account user) {
    return new PortalProtocol.PublicUser(user.name(), user.admin(), user.style());
  }

  public PortalProtocol.Users searchUsers(Session s, String query, int requested) throws IOException {
    active(s);
    var all = store.searchUsers(query);
    int page = page(requested, all.size());
    int offset = page * 20;
    return new PortalProtocol.Users(page, all.size(),
        all.subList(offset, Math.min(all.size(), offset + 20)).stream().map(PortalBackend::publicUser).toList());
  }

  public PortalProtocol.UserProfile publicProfile(Session s, String name, int page, Map<String, Integer> online,
      int capacity) throws IOException {
    active(s);
    // Lists only the games the store returns from publishedBy for that user.
    var user = store.publicAccount(name);
    return new PortalProtocol.UserProfile(publicUser(user),
        cards(s, store.publishedBy(user), page, online, capacity));
  }

  // Issues a one-time token, valid for 30 seconds, that lets the session join the game.
  public synchronized String ticket(Session s, String id) throws IOException {
    active(s);
    var game = store.get(id);
    // Owners and admins may join unpublished games; everyone else needs a published game.
    if (!game.published() && !admin(s) && !game.owner().equals(s.accountId))
      throw new IOException("El juego no esta publicado.");
    long now = System.nanoTime();
    // Dropping expired tokens and tokens from inactive sessions before the check means the 128 cap
    // counts only live tokens.
    tickets.values().removeIf(t -> t.expires() < now || !t.session().active());
    if (tickets.size() >= 128)
      throw new IOException("Espera antes de volver a entrar.");
    // 32 random bytes encode to 43 URL-safe Base64 characters without padding (256 bits / 6 =
    // 42.67, rounded up).
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    tickets.put(token, new Pending(s, id, now + 30_000_000_000L));
    return token;
  }

  public synchronized Ticket consume(String token) throws IOException {
    // The token is removed before any check, so it can be used once even when the checks that
    // follow fail.
    var pending = tickets.remove(token);
    if (pending == null || pending.expires() < System.nanoTime() || !pending.session().active())
      throw new IOException("La entrada al juego expiro. Vuelve al inicio.");
    var game = store.get(pending.game());
    var s = pending.session();
    // Publication is checked again because the game may have been unpublished, or admin rights
    // changed, during the 30-second window.
    if (!game.published() && !admin(s) && !game.owner().equals(s.accountId))
      throw new IOException("El juego ya no esta publicado.");
    return new Ticket(s, pending.game());
  }

  /**
   * Reads the block list with no session or publication check of its own.
   */
  public List<BlockData> world(String id) throws IOException {
    return store.world(id);
  }

  private static void active(Session s) throws IOException {
    if (s == null || !s.active())
      throw new IOException("Sesion cerrada. Vuelve a entrar.");
  }

  /**
   * A wrong frame type and an unreadable operation byte throw before the try block, so they
   * propagate instead of becoming a failure reply.
   */
  public byte[] request(Session s, Protocol.Frame frame, Map<String, Integer> counts, int capacity) throws IOException {
    if (frame.type() != PortalProtocol.REQUEST)
      throw new IOException("Solicitud no valida");
    var in = frame.data();
    int operation = in.readUnsignedByte();
    try {
      // Every operation requires an active session, whatever its code.
      active(s);
      return switch (operation) {
        case PortalProtocol.PROFILE -> {
          Protocol.end(in);
          yield ok(out -> PortalProtocol.profile(out, profile(s)));
        }
        case PortalProtocol.LIST -> {
          boolean own = in.readBoolean();
          int page = in.readInt();
          Protocol.end(in);
          yield ok(out -> PortalProtocol.catalog(out, catalog(s, own, page, counts, capacity)));
        }
        case PortalProtocol.STYLE -> {
          var style = PortalProtocol.style(in);
          Protocol.end(in);
          yield ok(out -> PortalProtocol.profile(out, appearance(s, style)));
        }
        case PortalProtocol.LIKE -> {
          String id = in.readUTF();
          boolean liked = in.readBoolean();
          Protocol.end(in);
          like(s, id, liked);
          yield ok(out -> {
          });
        }
        case PortalProtocol.CREATE -> {
          // Guests are rejected before the potentially large world payload is parsed.
          member(s);
          String title = in.readUTF(), description = in.readUTF();
          List<BlockData> world = Protocol.readWorld(in);
          Protocol.end(in);
          String id = create(s, title, description, world);
          yield ok(out -> out.writeUTF(id));
        }
        case PortalProtocol.PUBLISH -> {
          String id = in.readUTF();
          boolean published = in.readBoolean();
          Protocol.end(in);
          publish(s, id, published);
          yield ok(out -> {
          });
        }
        case PortalProtocol.JOIN -> {
          String id = in.readUTF();
          Protocol.end(in);
          // The client presents this token later; consume turns it back into a Ticket.
          String token = ticket(s, id);
          yield ok(out -> out.writeUTF(token));
        }
        case PortalProtocol.PASSWORD -> {
          String old = in.readUTF(), next = in.readUTF();
          Protocol.end(in);
          password(s, old, next);
          yield ok(out -> {
          });
        }
        case PortalProtocol.BUY -> {
          String id = in.readUTF();
          Protocol.end(in);
          store.buy(member(s), id);
          yield ok(out -> PortalProtocol.profile(out, profile(s)));
        }
        case PortalProtocol.BALANCE -> {
          long amount = in.readLong();
          Protocol.end(in);
          store.balance(member(s), amount);
          yield ok(out -> PortalProtocol.profile(out, profile(s)));
        }
        case PortalProtocol.REMEMBER -> {
          Protocol.end(in);
          var user = member(s);
          // The new token is issued and attached to the session before the previous digest is
          // revoked, so the session's older remember token stops working.
          String token = store.remember(user.id());
          var previous = s.rememberedDigest;
          s.rememberedDigest = PlatformStore.sessionDigest(token);
          store.forget(user.id(), previous);
          yield ok(out -> out.writeUTF(token));
        }
        // FORGET revokes the remember token but leaves the session open; LOGOUT does the same and
        // then closes it.
        case PortalProtocol.FORGET -> {
          Protocol.end(in);
          if (!s.guest())
            store.forget(s.accountId, s.rememberedDigest);
          s.rememberedDigest = null;
          yield ok(out -> {
          });
        }
        case PortalProtocol.LOGOUT -> {
          Protocol.end(in);
          if (!s.guest())
            store.forget(s.accountId, s.rememberedDigest);
          s.close();
          yield ok(out -> {
          });
        }
        case PortalProtocol.SEARCH_GAMES -> {
          String query = in.readUTF();
          boolean own = in.readBoolean();
          int page = in.readInt();
          Protocol.end(in);
          yield ok(out -> PortalProtocol.catalog(out, searchGames(s, query, own, page, counts, capacity)));
        }
        case PortalProtocol.SEARCH_USERS -> {
          String query = in.readUTF();
          int page = in.readInt();
          Protocol.end(in);
          yield ok(out -> PortalProtocol.users(out, searchUsers(s, query, page)));
        }
        case PortalProtocol.PUBLIC_USER -> {
          String name = in.readUTF();
          int page = in.readInt();
          Protocol.end(in);
          yield ok(out -> PortalProtocol.userProfile(out, publicProfile(s, name, page, counts, capacity)));
        }
        case PortalProtocol.UPLOAD_SHIRT -> {
          var user = member(s);
          String name = in.readUTF();
          var kind = ClothingKind.parse(in.readUTF());
          var base = PortalProtocol.style(in);
          byte[] png = PortalProtocol.png(in);
          Protocol.end(in);
          store.uploadShirt(user, name, png, base, kind);
          yield ok(out -> PortalProtocol.profile(out, profile(s)));
        }
        case PortalProtocol.GET_SHIRT -> {
          String id = in.readUTF();
          Protocol.end(in);
          // For guests the accountId passed to the store is null.
          byte[] png = store.shirtImage(s.accountId, id);
          yield ok(out -> PortalProtocol.png(out, png));
        }
        case PortalProtocol.LIST_CLOTHES -> {
          String query = in.readUTF(), kind = in.readUTF();
          int page = in.readInt();
          Protocol.end(in);
          active(s);
          yield ok(out -> PortalProtocol.clothesPage(out, store.clothingCatalog(query, kind, page)));
        }
        case PortalProtocol.PUBLISH_CLOTHES -> {
          var user = member(s);
          String id = in.readUTF();
          long price = in.readLong();
          boolean listed = in.readBoolean();
          Protocol.end(in);
          store.publishClothing(user, id, price, listed);
          yield ok(out -> PortalProtocol.profile(out, profile(s)));
        }
        case PortalProtocol.BUY_CLOTHES -> {
          var user = member(s);
          String id = in.readUTF();
          // The price the client expects is passed on to buyClothing.
          long expected = in.readLong();
          Protocol.end(in);
          store.buyClothing(user, id, expected);
          yield ok(out -> PortalProtocol.profile(out, profile(s)));
        }
        case PortalProtocol.OWNER_ACTION -> {
          var actor = member(s);
          // The actor's password is passed along with the action, name and argument to the store's
          // ownerAction.
          String action = in.readUTF(), name = in.readUTF(), argument = in.readUTF(), password = in.readUTF();
          Protocol.end(in);
          var target = store.ownerAction(actor, action, name, argument, password);
          yield ok(out -> PortalProtocol.managedUser(out,
              new PortalProtocol.ManagedUser(target.name(), target.admin(), target.bricks())));
        }
        default -> throw new IOException("Accion no disponible");
      };
    } catch (IOException | IllegalArgumentException e) {
      // IOException and IllegalArgumentException both become a failure reply; a null message falls
      // back to a generic text.
      return failure(e.getMessage() == null ? "Solicitud no valida" : e.getMessage());
    }
  }

  /**
   * The reply starts with true, followed by whatever the writer adds.
   */
  public static byte[] ok(Protocol.Writer writer) throws IOException {
    return Protocol.packet(PortalProtocol.REPLY, out -> {
      out.writeBoolean(true);
      writer.write(out);
    });
  }

  public static byte[] failure(String message) throws IOException {
    return Protocol.packet(PortalProtocol.REPLY, out -> {
      out.writeBoolean(false);
      // The reply carries false and at most 180 characters of the message, so a 250-character
      // message is cut to its first 180.
      out.writeUTF(message.substring(0, Math.min(180, message.length())));
    });
  }

  @Override
  public void close() throws IOException {
    // Closing the backend closes the store it was given.
    store.close();
  }
}
