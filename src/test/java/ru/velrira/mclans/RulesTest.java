/*
 * Checks the limits and refusals behind the clan commands. These are name and welcome validation,
 * rank permissions, money checks, the rank and member caps, and the repair of malformed clans when
 * the plug-in loads. Tests drive a Srv process through console lines and match the replies in
 * order with expect. Some tests first shrink a config limit through the text-replacement pairs
 * passed to Srv. repairAtStart writes raw documents straight into the clan collection before
 * start, so the loader meets them as saved data.
 */
package ru.velrira.mclans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest {

    @Test
    void nameAndWelcomeRules() throws Exception {
        // Bob tries names that are empty, one letter long, nine letters long, with _ and a digit,
        // with the style &l, with the dark colour &8, and the taken Wolf behind a colour code,
        // before &aCats succeeds.
        Srv s = Srv.clan();
        s.send("join Bob", "money Bob 5000", "Alice /clan create Cats", "Bob /clan create", "Bob /clan create W",
                "Bob /clan create Wolfpacks", "Bob /clan create Wo_lf1", "Bob /clan create &lCats", "Bob /clan create &aCa&8ts",
                "Bob /clan create &aWolf", "Bob /clan create &aCats");
        // Alice already leads Wolf, so her create is refused first.
        s.expect("[Alice] Вы уже состоите в клане", "[Bob] Укажите название клана",
                "[Bob] Название клана должно быть не короче 2 символов",
                "[Bob] Название клана должно быть не длиннее 8 символов",
                "[Bob] Название клана может состоять только из букв", "[Bob] Стили текста в названии клана запрещены");
        // The dark-colour refusal shows a sample square in that colour, §8■.
        assertTrue(s.see("[Bob] Тёмный цвет").contains("§8■"));
        // &aWolf still clashes with Wolf, so colour codes are ignored when names are compared.
        s.expect("[Bob] Клан с таким названием уже существует", "[Bob] Клан Cats создан");
        // The chosen colour replaces the default §e in the stored display name.
        assertEquals("§aCats", s.stored("Cats").getString("displayname"));

        // tag checks the same rules plus the current name, and the valid Wolfy fails only because
        // the empty treasury lacks the 500 rename cost; welcome refuses the style &k and the dark
        // colour &1.
        s.send("Alice /clan tag &eWolf", "Alice /clan tag Cats", "Alice /clan tag W1", "Alice /clan tag Wolfpacks", "Alice /clan tag W",
                "Alice /clan tag &oWolfy", "Alice /clan tag &0Wolfy", "Alice /clan tag Wolfy",
                "Alice /clan welcome &kHi", "Alice /clan welcome &1Hi");
        s.expect("[Alice] Клан уже так называется", "[Alice] Клан с таким названием уже существует",
                "[Alice] Название клана может состоять только из букв", "[Alice] Название клана должно быть не длиннее 8",
                "[Alice] Название клана должно быть не короче 2", "[Alice] Стили текста в названии клана запрещены",
                "[Alice] Тёмный цвет", "[Alice] В казне клана не хватает 500 монет для переименования",
                "[Alice] Стили текста в приветствии запрещены");
        s.see("[Alice] Тёмный цвет", "в приветствии запрещён");
        s.stop();
    }

    @Test
    void rankPermissions() throws Exception {
        // Bob and Carl hold the Player rank; every refusal begins with the same words, one line
        // per command.
        Srv s = Srv.clan("Bob", "Carl");
        List<String> refused = List.of("remove", "setleader Carl", "withdraw 1", "pvp", "invite Alice", "kick Carl", "tpall",
                "sethome", "ranks", "rank create Guard", "rank remove Player", "rank list", "rank Player add KICK", "setrank Carl Player",
                "welcome Hi", "tag Cats");
        refused.forEach(c -> s.send("Bob /clan " + c));
        for (String c : refused) s.see("[Bob] Ваш ранг не может");
        // deposit 0 and the % chat are not blocked by rank, so no refusal line appears before the
        // barrier.
        s.none("Ваш ранг не может", "Bob /clan deposit 0", "Bob %hi");
        // Granting KICK lets Bob kick Carl; the second take of the same right finds nothing to
        // remove.
        s.send("Alice /clan ranks Player add KICK", "Bob /clan kick Carl", "Alice /clan ranks Player take KICK", "Alice /clan ranks Player take KICK");
        s.see("[Carl]", "Bob исключает игрока Carl");
        s.see("[Alice] У этого ранга нет такого права");
        s.stop();
    }

    @Test
    void economy() throws Exception {
        Srv s = Srv.clan();
        // Bob's 250 falls 750 short of the 1000 cost; abc, -5 and 1.5 each fail the
        // whole-positive-number rule, 4001 exceeds Alice's 4000, and the empty treasury cannot pay
        // out 1.
        s.send("join Bob", "money Bob 250", "Bob /clan create Cats", "Alice /clan deposit", "Alice /clan deposit abc",
                "Alice /clan deposit -5", "Alice /clan deposit 1.5", "Alice /clan deposit 4001", "Alice /clan withdraw 1", "money Alice");
        s.expect("[Bob] Для создания клана не хватает 750 монет", "[Alice] Укажите сумму");
        for (int i = 0; i < 3; i++) s.see("[Alice] Сумма должна быть целым положительным числом");
        // None of the failed attempts moved money, so Alice still has 4000.
        s.expect("[Alice] У вас недостаточно денег", "[Alice] В казне клана недостаточно денег", "Alice has 4000 money");
        s.stop();

        // With ECONOMY=off, creation is free and both treasury commands report the economy as
        // unavailable.
        Srv free = Srv.up("ECONOMY=off");
        free.send("join Alice", "Alice /clan create Wolf");
        free.see("[Alice] Клан Wolf создан");
        free.send("Alice /clan deposit 5", "Alice /clan withdraw 5");
        free.expect("[Alice] Экономика сервера недоступна", "[Alice] Экономика сервера недоступна");
        free.stop();
    }

    @Test
    void leaderAndPlayerProtectionsAndRankLimit() throws Exception {
        // The rank cap drops from 5 to 4; Wolf starts with Leader and Player, so Officer and Guard
        // make 4 and Scout is refused.
        Srv s = Srv.up("max: 5", "max: 4");
        s.send("join Alice", "money Alice 5000", "Alice /clan create Wolf");
        s.see("Клан Wolf создан");
        // Leader and Player cannot be removed or renamed, and Leader's rights are fixed; rank
        // colours must be real and not dark, and rank names need at least 2 letters and no digits,
        // while officer clashes with Officer.
        s.send("Alice /clan ranks remove Leader", "Alice /clan ranks remove player", "Alice /clan ranks Leader add KICK",
                "Alice /clan ranks Leader take ALL", "Alice /clan ranks Leader rename Boss", "Alice /clan ranks Player rename Noob",
                "Alice /clan ranks Player color BOLD", "Alice /clan ranks Player color DARK_RED", "Alice /clan ranks Player color PINK",
                "Alice /clan ranks create A", "Alice /clan ranks create Off1", "Alice /clan ranks create Officer",
                "Alice /clan ranks create officer", "Alice /clan ranks create Guard", "Alice /clan ranks create Scout");
        s.expect("[Alice] Ранги Leader и Player удалить нельзя", "[Alice] Ранги Leader и Player удалить нельзя",
                "[Alice] Права ранга Leader изменить нельзя", "[Alice] Права ранга Leader изменить нельзя",
                "[Alice] Ранг Leader переименовать нельзя", "[Alice] Ранг Player переименовать нельзя",
                "[Alice] Стили текста вместо цвета запрещены", "[Alice] Тёмные цвета для рангов запрещены",
                "[Alice] Такого цвета нет", "[Alice] Название ранга должно быть не короче 2",
                "[Alice] Название ранга может состоять только из букв", "Alice создаёт ранг Officer",
                "[Alice] Такой ранг уже есть", "Alice создаёт ранг Guard", "[Alice] В клане не может быть больше 4 рангов");
        s.stop();
    }

    @Test
    void inviteChecksAndFullClan() throws Exception {
        // The member cap drops from 20 to 2.
        Srv s = Srv.up("size: 20", "size: 2");
        s.send("join Alice", "money Alice 5000", "Alice /clan create Wolf", "join Bob", "join Carl", "money Carl 5000", "Carl /clan create Cats");
        s.expect("Клан Wolf создан", "Клан Cats создан");
        // Zed and Dave have not joined, Carl leads Cats, Alice invites herself, and Bob is refused
        // once he has accepted.
        s.send("Alice /clan invite Zed", "Alice /clan invite Carl", "Alice /clan invite Bob", "Alice /clan invite Alice",
                "Bob /clan accept", "Alice /clan invite Bob", "Alice /clan invite Dave");
        s.expect("[Alice] Этого игрока нет на сервере", "[Alice] Этот игрок уже состоит в клане",
                "[Bob] Alice приглашает вас", "[Alice] Этот игрок уже состоит в клане", "Bob вступает в клан",
                "[Alice] Этот игрок уже состоит в клане", "[Alice] Этого игрока нет на сервере");
        s.stop();

        Srv full = Srv.up("size: 20", "size: 2");
        full.send("join Alice", "money Alice 5000", "Alice /clan create Wolf", "join Bob", "join Carl");
        full.see("Клан Wolf создан");
        // Bob and Carl are both invited while Wolf has one member; Bob's accept fills the second
        // place, so Carl's accept is refused, and Dave's later invite meets the cap directly.
        full.send("Alice /clan invite Bob",
                "Alice /clan invite Carl", "Bob /clan accept", "Carl /clan accept", "Alice /clan invite Dave", "join Dave", "Alice /clan invite Dave");
        full.expect("Bob вступает в клан", "[Carl] В клане нет свободных мест",
                "[Alice] В клане не может быть больше 2 участников");
        full.stop();
    }

    /**
     * Builds a raw clan document in the shape the loader reads, with members keyed by name; the
     * varargs are read as name and rank pairs, and an odd last name is left out.
     */
    private static Document clan(String name, String leader, Document ranks, String... members) {
        Document m = new Document();
        for (int i = 0; i + 1 < members.length; i += 2) m.append(members[i], new Document("name", members[i]).append("rank", members[i + 1]));
        return new Document("name", name).append("displayname", "§e" + name).append("leader", leader).append("balance", 0L)
                .append("stats", new Document("maxPlayers", 1)).append("ranks", ranks).append("members", m);
    }

    /**
     * Puts Leader under leaderKey and Player under "player", so a caller can store the leader rank
     * under an unusual key.
     */
    private static Document ranks(String leaderKey) {
        return new Document(leaderKey, new Document("name", "Leader").append("color", "GOLD").append("permissions", List.of("ALL")))
                .append("player", new Document("name", "Player").append("color", "GRAY").append("permissions", List.of("CHAT")));
    }

    @Test
    void repairAtStart() throws Exception {
        // The server is built without start, so the documents are in place before the plug-in
        // loads them.
        Srv s = new Srv();
        // Five malformed cases: Alpha's leader Ghost is not a member, Beta has two members of rank
        // Leader, Gamma keys Leader as LEADER and gives Gil an undefined rank, Deltaforce is
        // longer than the 8-letter limit, and Empty has no members.
        s.clans().insertMany(List.of(
                clan("Alpha", "Ghost", ranks("leader"), "Ann", "Player"),
                clan("Beta", "Ben", ranks("leader"), "Ben", "Leader", "Bea", "Leader"),
                clan("Gamma", "Gus", ranks("LEADER"), "Gus", "Leader", "Gil", "Officer"),
                clan("Deltaforce", "Dan", ranks("leader"), "Dan", "Leader"),
                clan("Empty", "Nobody", ranks("leader"))));
        s.start().send("join Ann", "join Bea", "join Dan", "Ann /clan info", "Bea /clan remove", "Dan /clan info", "Dan hello");
        // Ann becomes Alpha's leader, and Bea, who is not Beta's leader Ben, may not remove the
        // clan.
        s.expect("[Ann] Лидер: Ann", "[Bea] Ваш ранг не может удалить клан");
        String id = s.stored("Deltaforce").getObjectId("_id").toHexString();
        // Deltaforce is renamed to a name that ends in §7§m and the last 8 hex digits of its
        // ObjectId.
        assertTrue(s.see("[Dan] Клан ").endsWith("§7§m" + id.substring(16)));
        s.expect("[Dan] Приветствие: Клан был переименован системой", "[Dan] <Dan> hello");
        // Empty is deleted, and no document remains under the old name Deltaforce.
        Srv.await(() -> s.stored("Empty") == null && s.stored("Deltaforce") == null);
        String gamma = s.stored("Gamma").toJson();
        // Gamma is saved with the leader rank under the lower-case key, and neither LEADER nor
        // Officer is left.
        assertTrue(gamma.contains("\"leader\" : {") && !gamma.contains("LEADER") && !gamma.contains("Officer"), gamma);
        assertFalse(s.errors().contains("Exception"), s.errors());
        s.stop();
    }
}
