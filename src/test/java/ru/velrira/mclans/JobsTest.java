/*
 * Runs each clan job end to end through a Srv process, typing console lines such as "join Alice"
 * or "Alice /clan info" and waiting for the printed replies. Most tests begin with Srv.clan, which
 * leaves Alice leading Wolf after creation took 1000 of her 5000 money. Some tests read the saved
 * MongoDB document through Srv.stored. Because see moves a cursor past each matched line, the
 * texts given to expect must appear in that order. Every test ends with stop, so the child process
 * exits.
 */
package ru.velrira.mclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/** One test a job of shared/JOBS.md, through the server stand-in's console. */
class JobsTest {

    /**
     * Reads the stats sub-document of the clan as the database holds it now, so counters can be
     * checked without chat output.
     */
    private static Document stats(Srv s, String clan) {
        return (Document) s.stored(clan).get("stats");
    }

    @Test
    void start() throws Exception {
        Srv s = Srv.up();
        // The data folder must already hold messages.properties once the enable line has been
        // seen.
        assertTrue(new File(s.dir, "plugins/mClans/messages.properties").exists());
        // A player with no clan tries the % chat prefix and then bare /clan; the awaited lines are
        // the not-in-clan reply and then a help line offering /clan create.
        s.send("join Alice", "Alice %hi", "Alice /clan");
        s.expect("[Alice] Вы не состоите в клане.", "[Alice] /clan create");
        s.stop();
    }

    @Test
    void stopSavesAndRestartLoads() throws Exception {
        Srv s = Srv.clan();
        // The new rank and the broken block live in memory until stop, so the stored blockBreak is
        // read only after the process has exited.
        s.send("Alice /clan ranks create Officer", "break Alice");
        s.see("Alice создаёт ранг Officer");
        s.stop();
        assertEquals(1, stats(s, "Wolf").getInteger("blockBreak"));
        // Alice must join again after the restart; the rank is found as "officer" and lists no
        // rights, so a rank saved without permissions comes back with none.
        s.start().send("join Alice", "Alice /clan stats", "Alice /clan ranks officer info");
        s.expect("Сломано блоков: 1", "Права: нет");
        s.stop();
    }

    @Test
    void help() throws Exception {
        Srv s = Srv.clan("Bob");
        // none shows that Bob's help, as a Player, prints no /clan remove line before the barrier,
        // while it does list /clan info.
        s.none("/clan remove", "Bob /clan help");
        s.see("[Bob] /clan info");
        // The leader's help adds remove, and making Bob an operator adds reload to his.
        s.send("Alice /clan", "op Bob", "Bob /clan");
        s.expect("[Alice] /clan remove", "[Bob] /clan reload");
        s.stop();
    }

    @Test
    void create() throws Exception {
        Srv s = Srv.clan();
        s.send("money Alice");
        s.see("Alice has 4000 money");
        // A name given without a colour code is stored for display with §e in front.
        assertEquals("§eWolf", s.stored("Wolf").getString("displayname"));
        s.stop();
    }

    @Test
    void remove() throws Exception {
        Srv s = Srv.clan("Bob");
        s.send("Alice /clan remove");
        s.see("[Bob]", "Alice удаляет клан");
        // The document is deleted some time after the message, so the check polls instead of
        // reading once.
        Srv.await(() -> s.stored("Wolf") == null);
        s.send("Bob /clan info");
        s.see("[Bob] Вы не состоите в клане");
        s.stop();
    }

    @Test
    void setLeader() throws Exception {
        Srv s = Srv.clan("Bob");
        s.send("Alice /clan setleader Bob", "Alice /clan info");
        s.see("[Alice]", "Alice передаёт лидерство игроку Bob");
        s.see("Лидер: Bob");
        s.send("Alice /clan remove");
        // Once leadership passes to Bob, Alice's new rank no longer allows removing the clan.
        s.see("[Alice] Ваш ранг не может удалить клан");
        s.stop();
    }

    @Test
    void info() throws Exception {
        Srv s = Srv.clan("Bob");
        s.send("Alice /clan welcome Hi", "Alice /clan info");
        s.expect("Клан Wolf", "Лидер: Alice", "Приветствие: Hi", "Казна: 0 монет", "База: не установлена",
                "PvP между участниками: выключен");
        // see returns the line with its colour codes kept, so it can be checked for §6 on the
        // leader and §7 on the player.
        String members = s.see("Участники (2)");
        assertTrue(members.contains("§6Alice") && members.contains("§7Bob"), members);
        s.stop();
    }

    @Test
    void deposit() throws Exception {
        Srv s = Srv.clan();
        s.send("Alice /clan deposit 500", "money Alice", "Alice /clan info");
        // The 500 moves from Alice's 4000 into the treasury, leaving her 3500.
        s.expect("Alice пополняет казну на 500 монет", "Alice has 3500 money", "Казна: 500 монет");
        s.stop();
    }

    @Test
    void withdraw() throws Exception {
        Srv s = Srv.clan();
        // Traced: 4000 - 500 + 200 = 3700 for Alice and 500 - 200 = 300 in the treasury, so taking
        // 400 must be refused.
        s.send("Alice /clan deposit 500", "Alice /clan withdraw 200", "money Alice", "Alice /clan withdraw 400");
        s.expect("Alice снимает из казны 200 монет", "Alice has 3700 money", "[Alice] В казне клана недостаточно денег");
        s.stop();
    }

    @Test
    void pvp() throws Exception {
        Srv s = Srv.clan("Bob");
        // With PvP off inside the clan, a melee hit, an arrow and a 20-damage hit on Bob are each
        // refused with a message to Bob, and no "Bob was" line may appear.
        s.none("Bob was", "hit Alice Bob 5", "shoot Alice Bob 5", "hit Alice Bob 20");
        s.expect("[Bob] В вашем клане выключен PvP", "[Bob] В вашем клане выключен PvP", "[Bob] В вашем клане выключен PvP");
        // Once PvP is on the arrow lands, and switching PvP back at once runs into the toggle
        // cooldown.
        s.send("Alice /clan pvp", "shoot Alice Bob 5", "Alice /clan pvp");
        s.see("[Bob]", "Alice включает PvP");
        s.expect("Bob was hurt by arrow", "[Alice] Переключить PvP можно будет через");
        // The 5-damage arrow left Bob alive, so no player kill is counted.
        s.send("Alice /clan stats");
        s.see("[Alice] Убито игроков: 0");
        s.stop();
    }

    @Test
    void top() throws Exception {
        Srv s = Srv.up();
        // Eleven players, Pa to Pk, each get 5000 and found a clan, Clana to Clank.
        for (char c = 'a'; c <= 'k'; c++) s.send("join P" + c, "money P" + c + " 5000", "P" + c + " /clan create Clan" + c);
        s.see("Клан Clank создан");
        // Q joining Clank gives it two members and rating 10, against 5 for each one-member clan,
        // which puts it first.
        s.send("join Q", "Pk /clan invite Q", "Q /clan accept", "Pa /clan top");
        s.expect("Топ кланов, страница 1 из 2:", "1. Clank, лидер Pk, рейтинг 10");
        s.see("[Pa]", "(click: /clan top 2)");
        s.send("Pa /clan top 2");
        s.see("Топ кланов, страница 2 из 2:");
        // Eleventh place falls on page 2, the last page.
        s.see("11. Clan", "рейтинг 5");
        String buttons = s.see("[Pa]", "Назад");
        // The last page links back to page 1 and offers nothing for page 3.
        assertTrue(buttons.contains("(click: /clan top 1)") && !buttons.contains("top 3"), buttons);
        s.send("Pa /clan top 3");
        s.see("[Pa] На этой странице нет кланов");
        s.stop();
    }

    @Test
    void stats() throws Exception {
        Srv s = Srv.clan("Bob");
        // Carl leads Cats, a second clan, so his fights with Alice are between clans.
        s.send("join Carl", "money Carl 5000", "Carl /clan create Cats");
        s.see("Клан Cats создан");
        // Each console event feeds Wolf's counters: a broken and a placed block, mob kills
        // including one spawned mob, a death to a zombie, a death to Carl and a kill of Carl.
        s.send("break Alice", "place Alice", "hit Alice zombie 20", "hit Alice zombie 20", "shoot Alice spawned 20", "hit zombie Alice 20",
                "hit Carl Alice 20", "hit Alice Carl 20", "hit Alice zombie 5", "Alice /clan stats");
        s.expect("Рейтинг: 10.102", "Убито игроков: 1", "Убито мобов: 2 (со спавнеров: 1)", "Рекорд участников: 2",
                "Смертей от игроков: 1", "Смертей от мобов: 1", "Сломано блоков: 1", "Поставлено блоков: 1");
        s.stop();
    }

    @Test
    void inviteAcceptDenyExpire() throws Exception {
        // The text "invite: 60" in config.yml becomes "invite: 1", so an unanswered invite runs
        // out within the test.
        Srv s = Srv.up("invite: 60", "invite: 1");
        s.send("join Alice", "money Alice 5000", "Alice /clan create Wolf", "join Bob", "join Carl", "join Dave");
        s.see("Клан Wolf создан");
        s.send("Alice /clan invite Bob");
        s.see("[Bob] Alice приглашает вас в клан Wolf");
        s.see("[Bob]", "(click: /clan accept) (click: /clan deny)");
        s.send("Bob /clan accept", "Alice /clan invite Carl", "Carl /clan deny");
        s.expect("Bob вступает в клан по приглашению игрока Alice", "[Carl] Вы отклонили приглашение",
                "[Alice] Carl отклоняет ваше приглашение");
        s.send("Alice /clan invite Dave");
        // Dave never answers, so both sides hear of the expiry, and a later accept finds no
        // invite.
        s.expect("[Alice] Игрок Dave не ответил на приглашение", "[Dave] Приглашение в клан Wolf истекло");
        s.send("Dave /clan accept");
        s.see("[Dave] У вас нет приглашений");
        s.stop();
    }

    @Test
    void kick() throws Exception {
        Srv s = Srv.clan("Bob", "Carl");
        // Bob is kicked first; then Player is given KICK so that Carl may kick, yet the leader
        // still cannot be kicked.
        s.send("Alice /clan kick Bob", "Bob /clan info", "Alice /clan ranks Player add KICK", "Carl /clan kick Alice");
        s.see("[Bob]", "Alice исключает игрока Bob");
        s.expect("[Bob] Вы не состоите в клане", "[Carl] Лидера нельзя исключить");
        s.stop();
    }

    @Test
    void adminJoin() throws Exception {
        Srv s = Srv.clan();
        // Zed's first join is refused because he is not an operator; after op he joins Wolf.
        s.send("join Zed", "Zed /clan join Wolf", "op Zed", "Zed /clan join Wolf", "Zed /clan info");
        s.see("[Zed] У вас нет прав");
        // An operator joining this way takes the leader rank, shown in gold as §6.
        s.see("[Alice]", "Zed вступает в клан как лидер");
        assertTrue(s.see("[Zed]", "Участники (2)").contains("§6Zed"));
        s.stop();
    }

    @Test
    void leave() throws Exception {
        Srv s = Srv.clan("Bob");
        // The leader cannot leave, while Bob can, which drops the member count to 1.
        s.send("Alice /clan leave", "Bob /clan leave", "Alice /clan info");
        s.see("[Alice] Лидер не может покинуть клан");
        s.see("[Alice]", "Bob покидает клан");
        s.see("[Alice] Участники (1)");
        s.stop();
    }

    @Test
    void tpall() throws Exception {
        Srv s = Srv.clan("Bob", "Carl");
        // Carl quits before the gather and no "Carl is now" line may appear, so only online
        // members are moved.
        s.none("Carl is now", "quit Carl", "tp Alice 10 64 10", "Alice /clan tpall");
        s.see("Bob is now at 10.0 64.0 10.0");
        s.see("[Alice]", "собраны вместе");
        s.send("Alice /clan tpall");
        // A second gather straight after is held back by a cooldown.
        s.see("[Alice] Собрать участников можно будет через");
        s.stop();
    }

    @Test
    void home() throws Exception {
        Srv s = Srv.clan("Bob");
        // Bob's trip fails until Alice sets the home, then succeeds once, and is then on cooldown.
        s.send("Bob /clan home", "tp Alice 100 64 100", "Alice /clan sethome", "Bob /clan home", "Bob /clan home");
        s.expect("[Bob] У клана нет базы", "Alice устанавливает базу клана", "Bob is now at 100.0 64.0 100.0",
                "[Bob] Телепортация на базу будет доступна через");
        // A sethome three blocks from the existing home is expected to remove it, a following call
        // to set it again, and a later call to remove it once more.
        s.send("tp Alice 103 64 100", "Alice /clan sethome", "Alice /clan sethome", "Alice /clan sethome none");
        s.expect("Alice удаляет базу клана", "Alice устанавливает базу клана", "Alice удаляет базу клана");
        s.stop();
    }

    @Test
    void ranks() throws Exception {
        Srv s = Srv.clan("Bob");
        // Rank names are matched regardless of case: Officer is created and then addressed as
        // officer, and later as guard.
        s.send("Alice /clan ranks", "Alice /clan ranks create Officer", "Alice /clan ranks list", "Alice /clan ranks perms",
                "Alice /clan ranks officer add KICK", "Alice /clan ranks officer color BLUE",
                "Alice /clan ranks officer rename player", "Alice /clan ranks officer rename Guard", "Alice /clan ranks guard info", "Alice /clan ranks remove Guard");
        s.expect("[Alice] /clan ranks create", "Alice создаёт ранг Officer");
        s.see("Ранги клана:", "officer");
        // Renaming to player clashes with the built-in Player rank, while the renamed rank keeps
        // the case it was given, Guard.
        s.expect("KICK - исключение участников", "Alice добавляет рангу officer право KICK",
                "Alice меняет цвет ранга officer на BLUE", "[Alice] Такой ранг уже есть", "Alice переименовывает ранг officer в Guard", "Название: Guard",
                "Права: KICK", "Alice удаляет ранг Guard");
        s.stop();
    }

    @Test
    void setRank() throws Exception {
        Srv s = Srv.clan("Bob");
        // setrank gives Bob officer, but it will not hand out Leader and will not change the
        // leader's own rank.
        s.send("Alice /clan ranks create Officer", "Alice /clan setrank Bob officer", "Alice /clan setrank Bob Leader",
                "Alice /clan setrank Alice Player");
        s.expect("Alice выдаёт игроку Bob ранг officer", "[Alice] Ранг Leader передаётся только",
                "[Alice] Ранг лидера нельзя изменить");
        // The stored member entry is polled until it carries the officer rank.
        Srv.await(() -> s.stored("Wolf").toJson().contains("\"rank\" : \"officer\""));
        s.stop();
    }

    @Test
    void welcome() throws Exception {
        Srv s = Srv.clan();
        // The welcome shows in the action bar both for a member who has just joined by invite and
        // for Alice when she rejoins.
        s.send("Alice /clan welcome Welcome home", "join Bob", "Alice /clan invite Bob", "Bob /clan accept", "quit Alice", "join Alice");
        s.expect("Alice меняет приветствие клана: Welcome home", "[Bob] (action bar) Wolf: Welcome home",
                "[Alice] (action bar) Wolf: Welcome home");
        s.stop();
    }

    @Test
    void tag() throws Exception {
        Srv s = Srv.clan();
        // Renaming costs 500, so 600 deposited leaves 100.
        s.send("Alice /clan deposit 600", "Alice /clan tag Wolves", "Alice /clan info");
        s.expect("Alice переименовывает клан Wolf в Wolves", "Клан Wolves", "Казна: 100 монет");
        Srv.await(() -> s.stored("Wolves") != null);
        s.stop();
    }

    @Test
    void reload() throws Exception {
        Srv s = Srv.up();
        Path config = new File(s.dir, "plugins/mClans/config.yml").toPath();
        Path messages = new File(s.dir, "plugins/mClans/messages.properties").toPath();
        // Config.get keeps files already in the data folder, so these edits survive and take
        // effect at the reload; String.replace changes every "max: 8".
        Files.writeString(config, Files.readString(config).replace("max: 8", "max: 3"));
        Files.writeString(messages, Files.readString(messages).replaceFirst("cmd.unknown=.*", "cmd.unknown=Nope"));
        // The player without op is refused, the console reload succeeds, then the 4-letter Wolf
        // breaks the new cap of 3 and an unknown command gets the edited text.
        s.send("join Alice", "Alice /clan reload", "/clan reload", "money Alice 5000", "Alice /clan create Wolf", "/clan foo");
        s.expect("[Alice] У вас нет прав", "[console] Конфигурация и сообщения перезагружены",
                "[Alice] Название клана должно быть не длиннее 3 символов", "[console] Nope");
        s.stop();
    }

    @Test
    void admin() throws Exception {
        Srv s = Srv.clan();
        // Wipe is refused until Alice is an operator; after that it empties the 900 treasury and
        // removes the home.
        s.send("Alice /clan deposit 900", "tp Alice 5 64 5", "Alice /clan sethome", "Alice /clan admin wipe", "op Alice",
                "Alice /clan admin wipe", "Alice /clan info");
        s.expect("[Alice] У вас нет прав", "[Alice] Успешно!", "Казна: 0 монет", "База: не установлена");
        s.stop();
        // While the process is stopped, the stored stats are set directly to 1250 mob kills and a
        // treasury record of 900.
        s.clans().updateOne(new Document("name", "Wolf"), new Document("$set", new Document("stats.killMob", 1250).append("stats.maxBalance", 900L)));
        // After the restart, stats following mobcheck should show 1000 kills with 250 from
        // spawners, the next admin subcommand should bring the treasury record to 0, and admin id
        // prints the clan's ObjectId in hex.
        s.start().send("join Alice", "op Alice", "Alice /clan admin mobcheck", "Alice /clan stats", "Alice /clan admin 92716462",
                "Alice /clan stats", "Alice /clan admin id");
        s.expect("Убито мобов: 1000 (со спавнеров: 250)", "Рекорд казны: 900", "Рекорд казны: 0");
        s.see("[Alice] " + s.stored("Wolf").getObjectId("_id").toHexString());
        s.stop();
    }

    @Test
    void unknown() throws Exception {
        Srv s = Srv.up();
        s.send("join Alice", "Alice /clan dance");
        s.see("[Alice] Неизвестная команда");
        s.stop();
    }

    @Test
    void clanChat() throws Exception {
        Srv s = Srv.clan("Bob");
        // Carl has no clan and receives neither message, while /cc and the % prefix both reach the
        // other member as "[clan] rank name: text".
        s.none("[Carl]", "join Carl", "Bob /cc hi team", "Alice %hey");
        s.expect("[Alice] [Wolf] Player Bob: hi team", "[Bob] [Wolf] Leader Alice: hey");
        // Clan chat needs a clan, a player sender and the CHAT right, which Player loses here.
        s.send("Carl /cc hi", "/cc hi", "Alice /clan ranks Player take CHAT", "Bob %hi");
        s.expect("[Carl] Вы не состоите в клане", "[console] Эта команда доступна только игрокам",
                "[Bob] Ваш ранг не может писать в клановый чат");
        s.stop();
    }

    @Test
    void clanPlaceholder() throws Exception {
        Srv s = Srv.clan();
        // In public chat Alice's line carries her [Wolf] tag and clanless Bob's carries none, and
        // err.log must show no exception.
        s.send("join Bob", "Alice hello", "Bob hi");
        s.expect("[Bob] [Wolf] <Alice> hello", "[Alice] <Bob> hi");
        assertFalse(s.errors().contains("Exception"), s.errors());
        s.stop();
    }

    @Test
    void joinAndQuit() throws Exception {
        Srv s = Srv.clan("Bob");
        // While Bob is offline, Alice's PvP toggle must send him nothing; after he rejoins he
        // receives clan broadcasts again.
        s.none("[Bob]", "quit Bob", "Alice /clan pvp");
        s.see("[Alice]", "Alice включает PvP");
        s.send("join Bob", "Alice /clan deposit 1");
        s.see("[Bob]", "Alice пополняет казну");
        s.stop();
    }

    @Test
    void background() throws Exception {
        Srv s = Srv.clan();
        s.send("place Alice");
        // With no stop, the placed block must reach the database within 75 seconds, so a periodic
        // save is awaited.
        Srv.await(75, () -> stats(s, "Wolf").getInteger("blockPlace") == 1);
        assertFalse(s.errors().contains("Exception"), s.errors());
        s.stop();
    }
}
