/*
 * JUnit tests that drive a running game through the Phone helper by pressing keys and advancing
 * frames. They then check the static state kept in BattleScreen, Hero, GameState, GameData and
 * TileMap. That state is shared across tests, so the setup reuses a live battle or starts a new
 * game. The tests cover loading, walking and collision, draw order, melee kills and rewards, enemy
 * attacks and traps, quick slots, map exits, the soft-key menus and game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	@Before
	public void inPlay() {
		// A new game starts only when the battle scene is not current, is not in play state 1, or
		// has a dead hero, so a battle left by an earlier test is reused.
		Phone.boot();
		if (Phone.scene() != BattleScreen.getInstance() || BattleScreen.state != 1 || !Hero.player.isAlive()) {
			Phone.newGame();
		}
		// Hides any map-name overlay left from loading or an earlier test so later checks start
		// from a clear screen.
		BattleScreen.showOverlay = false;
	}

	/**
	 * Counts team-2 actors among the first actorCount entries and returns the n-th one, or null
	 * when there are fewer. The post-decrement compares before it decrements, so n = 0 returns the
	 * first match and n = 1 skips one.
	 */
	private static MapActor enemy(int n) {
		for (int i = 0; i < BattleScreen.actorCount; i++) {
			if (BattleScreen.actors[i].team == 2 && n-- == 0) {
				return BattleScreen.actors[i];
			}
		}
		return null;
	}

	@Test
	public void aNewGameLoadsStepByStepThenPlaysWithTheMapName() {
		AppHost.getInstance().setScene(MainMenu.getInstance());
		Phone.until(MainMenu.getInstance());
		Phone.openEntry(0);
		// Clears the first field of slot 0. In TitleTest a slot whose first field is set asks to
		// continue instead.
		GameData.saveSlots[0][0] = 0;
		Phone.press(Phone.FIRE);
		Phone.until(BattleScreen.getInstance());
		int seen = 0;
		while (BattleScreen.state == 0) {
			// Each observed loadStep sets bit 1 << step. The mask 0x7fe covers bits 1 to 10, so
			// every step from 1 to 10 must be seen at least once while state is 0, and step 0 is
			// not required.
			seen |= 1 << ((Byte) Phone.get(BattleScreen.getInstance(), "loadStep")).intValue();
			Phone.frames(1);
		}
		assertEquals("every loading step shown", 0x7fe, seen & 0x7fe);
		assertEquals(1, BattleScreen.state);
		assertTrue("the map's name", BattleScreen.showOverlay);
		assertEquals("\u9752\u77f3\u6751", GameData.mapName);
		// A fresh hero starts with currentHp equal to his count 7.
		assertEquals(Hero.player.getCount((byte) 7), Hero.player.currentHp);
		Phone.frames(45);
		assertFalse("the name goes after a moment", BattleScreen.showOverlay);
		assertSame(Hero.player, BattleScreen.objects[0]);
	}

	@Test
	public void theArrowsWalkUntilAWallOrABlockerAndTheCameraFollows() {
		// Each place call sets x, y and a facing. After RIGHT the facing reads 3.
		Phone.place(88, 200, 0);
		Phone.hold(Phone.RIGHT, 10);
		assertEquals(3, Hero.player.direction);
		assertTrue(Hero.player.posX >= 88 + 27);
		Phone.hold(Phone.DOWN, 60);
		int cameraY = BattleScreen.cameraY;
		assertTrue("the camera follows down the map", cameraY > 0);
		// TileMap's private lastY must equal the camera's y, so the tile buffer redraw tracks the
		// scroll.
		assertEquals("the ring buffer scrolled with it", cameraY, ((Integer) Phone.get(TileMap.getInstance(), "lastY")).intValue());
		Phone.place(100, 40, 1);
		Phone.hold(Phone.UP, 20);
		// These bounds hold posY to 20..22, just below the wall row ending at y 16.
		assertTrue("the wall row 0 stops him", Hero.player.posY - 4 >= 16 && Hero.player.posY - 7 < 16);
		Phone.place(100, 130, 3);
		Phone.hold(Phone.RIGHT, 20);
		// These bounds hold posX to 111..114, just left of the blocker starting at x 120.
		assertTrue("the blocker at 120..152 stops him", Hero.player.posX <= 120 - 6 && Hero.player.posX > 110);
	}

	@Test
	public void objectsAreDrawnInDepthOrder() {
		Phone.frames(2);
		short[] order = BattleScreen.getInstance().visibleOrder;
		for (int i = 1; i < BattleScreen.visibleCount; i++) {
			MapObject a = BattleScreen.objects[order[i - 1]], b = BattleScreen.objects[order[i]];
			// The sort key posY + depth * 1024 lets depth dominate. For example, depth 1 at y 0
			// gives key 1024 and is drawn after depth 0 at y 1000.
			assertTrue(a.posY + (a.depth << 10) <= b.posY + (b.depth << 10));
		}
	}

	@Test
	public void fireStrikesKillsAndPays() {
		MapActor foe = enemy(0);
		// Puts the hero facing right and the foe exactly 16 px to his right, inside melee reach.
		Phone.place(foe.posX - 16, foe.posY, 3);
		foe.posX = Hero.player.posX + 16;
		foe.posY = Hero.player.posY;
		int hp = foe.currentHp, gold = Hero.gold, potions = Hero.getSlotValue(9, 1), objects = BattleScreen.objectCount;
		Phone.press(Phone.FIRE);
		assertEquals("attack 10 less defence 0", hp - 10, foe.currentHp);
		assertEquals(1, ((Integer) Phone.get(BattleScreen.getInstance(), "combo")).intValue());
		// Presses are 9 frames apart, and the hero's hp is reset to 100 each round so
		// counterattacks can't end the game first.
		while (foe.isAlive()) {
			Phone.frames(9);
			Hero.player.currentHp = 100;
			Phone.press(Phone.FIRE);
		}
		assertEquals("removed", objects - 1, BattleScreen.objectCount);
		assertEquals(gold + 15, Hero.gold);
		assertEquals("its drop", potions + 1, Hero.getSlotValue(9, 1));
		// The kill pays 60 exp at once. The combo bonus arrives only after the combo window times
		// out, so 45 frames later the total is 62.
		assertEquals(60, GameState.levelExp);
		Phone.frames(45);
		assertEquals("the combo of 3 paid 2 exp", 62, GameState.levelExp);
		MapActor second = enemy(0);
		Phone.place(second.posX - 16, second.posY, 3);
		second.posX = Hero.player.posX + 16;
		second.posY = Hero.player.posY;
		while (second.isAlive()) {
			Phone.frames(9);
			Phone.press(Phone.FIRE);
		}
		// A second kill adds 60 more: 62 + 60 = 122. Reaching level 2 leaves 22, so that step
		// costs 100.
		assertEquals("122 exp raise level 1 to 2", 2, Hero.level);
		assertEquals(22, GameState.levelExp);
	}

	@Test
	public void enemiesHuntAndTrapsHurt() {
		MapActor foe = enemy(0);
		Phone.place(200, 300, 0);
		foe.posX = 200 + 60;
		foe.posY = 300;
		int hp = Hero.player.currentHp;
		Phone.frames(40);
		assertTrue("it came and struck", Hero.player.currentHp < hp);
		// Each hit costs the foe's count 0 minus the hero's count 1, so the total loss must be a
		// whole multiple of it.
		assertEquals("its attack less his defence", 0, (hp - Hero.player.currentHp) % (foe.getCount((byte) 0) - Hero.player.getCount((byte) 1)));
		hp = Hero.player.currentHp;
		Phone.place(88, 168, 0);
		// The trap tile under (88, 168) hurts during place itself, with no extra frames.
		assertEquals("the trap takes 10", hp - 10, Hero.player.currentHp);
	}

	@Test
	public void quickSlotsUseTheirSkillOrItemThenCoolDown() {
		Hero.player.currentHp = 10;
		int potions = Hero.getSlotValue(9, 1);
		// Key code 51 is the phone's 3 key. It uses the potion in quick slot 1 and starts that
		// slot's cooldown in equipped[1][2].
		Phone.press(51);
		assertEquals("the potion heals 50", 60, Hero.player.currentHp);
		assertEquals(potions - 1, Hero.getSlotValue(9, 1));
		assertTrue(Hero.equipped[1][2] > 0);
		Phone.frames(55);
		assertEquals("the cooldown ran out", 0, Hero.equipped[1][2]);
		MapActor foe = enemy(0);
		Phone.place(300, 300, 0);
		foe.posX = 330;
		foe.posY = 300;
		int hp = foe.currentHp;
		// Key code 49 is the 1 key, which casts the skill in quick slot 0 at a foe 30 px ahead.
		Phone.press(49);
		assertTrue("the skill struck", foe.currentHp < hp);
		// Just after the cast, slot 0's cooldown must be within 2 of the skill's stat 6.
		assertEquals(GameData.skillStats[0][6], Hero.equipped[0][2], 2);
	}

	@Test
	public void anExitLoadsTheMapAndSpotItNames() {
		// Starts 30 px left of the centre of tile (29, 5), at (442, 88), facing right, so 12
		// frames of walking reach the exit there.
		Phone.place(29 * 16 + 8 - 30, 5 * 16 + 8, 3);
		Phone.hold(Phone.RIGHT, 12);
		Phone.untilState(6);
		assertEquals("map 2 has an event at loading", 2, GameData.mapIndex);
		// The new map puts the hero at the centre of tile (3, 3), which is (56, 56), keeping his
		// facing.
		assertEquals(3 * 16 + 8, Hero.player.posX);
		assertEquals(3 * 16 + 8, Hero.player.posY);
		assertEquals(3, Hero.player.direction);
	}

	@Test
	public void theSoftKeysOpenThePauseAndSystemMenusAndBackResumes() {
		// The left soft key opens state 2 and the right soft key returns to 1. From 1, the right
		// soft key opens 7 and a second press returns to 1.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, BattleScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, BattleScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, BattleScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, BattleScreen.state);
	}

	@Test
	public void zeroHpEndsTheGameAndAKeyReturnsToTheSlots() {
		MapActor foe = enemy(0);
		Phone.place(200, 300, 0);
		foe.posX = 216;
		foe.posY = 300;
		// With 1 hp and a foe adjacent, the next hit kills him, and state 4 is the game-over
		// screen with its overlay.
		Hero.player.currentHp = 1;
		Phone.untilState(4);
		assertTrue(BattleScreen.showOverlay);
		assertNotNull(Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.until(MainMenu.getInstance());
		// FIRE on game over goes back to the main menu at panel 1, the save slots.
		assertEquals("the slot panel", 1, Phone.menuState());
	}
}
