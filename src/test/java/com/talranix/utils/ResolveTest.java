package com.talranix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResolveTest {
	private final Resolve resolve = Resolve.getInstance();

	@Test
	public void xmlRepliesBecomeRowsPerTag() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>"
				+ "<result code=\"200\" msg=\"操作成功\"> LIC-1 </result>"
				+ "<item sid=\"1\" odid=\"A\"><![CDATA[[{\"n\":\"苹果\",\"m\":2}]]]></item>"
				+ "<item sid=\"2\">{\"ListObjs\":[{\"title\":\"西湖区\"}],\"x\":null}</item>"
				+ "<item sid=\"3\"><desc>&lt;p&gt;hi&lt;/p&gt;</desc></item></root>";
		Map<String, Map<String, Object>> doc = resolve.resolveXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		Map<String, Object> result = resolve.getList(doc, "result").get(0);
		assertEquals("200", result.get("code"));
		assertEquals("操作成功", result.get("msg"));
		assertEquals("LIC-1", result.get("text"));

		ArrayList<Map<String, Object>> items = resolve.getList(doc, "item");
		assertEquals(3, items.size());
		assertEquals("1", items.get(0).get("sid"));
		assertEquals("3", items.get(2).get("sid"));
		// JSON text arrives as java.util collections, so rows can travel in Intents.
		ArrayList<?> goods = (ArrayList<?>) items.get(0).get("text");
		assertEquals("苹果", ((Map<?, ?>) goods.get(0)).get("n"));
		Map<?, ?> city = (Map<?, ?>) items.get(1).get("text");
		assertTrue(city instanceof java.util.HashMap);
		assertEquals("西湖区", ((Map<?, ?>) ((ArrayList<?>) city.get("ListObjs")).get(0)).get("title"));
		assertTrue(city.containsKey("x") && city.get("x") == null);
		// A parent's text holds only its own text; nested elements are rows of their own tag.
		assertEquals("", items.get(2).get("text"));
		assertEquals("<p>hi</p>", resolve.getList(doc, "desc").get(0).get("text"));

		assertEquals(0, resolve.getList(doc, "userinf").size());
		assertEquals(0, resolve.getList(null, "result").size());
	}

	@Test
	public void jsonDecodesObjectsAndArraysOnly() {
		assertEquals("1", ((Map<?, ?>) resolve.json("{\"ret\":\"1\"}")).get("ret"));
		assertEquals(2, ((ArrayList<?>) resolve.json("[1,2]")).size());
		assertEquals("plain", resolve.json("plain"));
		assertEquals("{broken", resolve.json("{broken"));
	}
}
