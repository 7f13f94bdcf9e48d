package com.talranix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ParseTest {
	private final Parse parse = Parse.getInstance();

	@Test
	public void isNullAndParseBool() {
		assertEquals("", parse.isNull(null));
		assertEquals("12", parse.isNull(12));
		assertTrue(parse.parseBool(Boolean.TRUE));
		assertTrue(parse.parseBool("true"));
		assertFalse(parse.parseBool(Boolean.FALSE));
		assertFalse(parse.parseBool(null));
		assertFalse(parse.parseBool("yes"));
	}

	@Test
	public void numbersGiveZeroForMissingOrBadInput() {
		assertEquals(0, parse.parseInt(null));
		assertEquals(0, parse.parseInt("abc"));
		assertEquals(50, parse.parseInt(50));
		assertEquals(7, parse.parseInt(" 7 "));
		assertEquals(1700000000000L, parse.parseLong(1700000000000L));
		assertEquals(0L, parse.parseLong(""));
		assertEquals(-5.0, parse.parseDouble("-5.00"), 0);
		assertEquals(12.5, parse.parseDouble(new StringBuilder("12.50")), 0);
		assertEquals(0, parse.parseDouble("x"), 0);
		assertEquals(2.35, parse.parseDouble(2.345, "#.##"), 1e-9);
	}

	@Test
	public void mapsAndListsAreNeverNull() {
		assertTrue(parse.parseMap(null).isEmpty());
		assertTrue(parse.parseList("not a list").isEmpty());
		Map<String, String> login = new HashMap<String, String>();
		login.put("userName", "13800000000");
		assertEquals("13800000000", parse.parseMap(login).get("userName"));
		assertEquals("1", parse.parseMap("{\"ret\":\"1\"}").get("ret"));
		ArrayList<Map<String, Object>> goods = parse.parseList("[{\"n\":\"梨\"}]");
		assertEquals("梨", goods.get(0).get("n"));
		assertEquals(1, parse.parseList(goods).size());
	}
}
