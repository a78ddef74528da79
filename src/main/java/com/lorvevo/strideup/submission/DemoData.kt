/*
 * Builds and persists the demo state of a running-crew app: canned chat replies picked by keyword,
 * a seeded set of crews, messages and sample runs, and a round trip through org.json objects.
 * seedDemo produces a fresh DemoState, encode turns a DemoState into a versioned JSONObject, and
 * decode rebuilds it. encode and decode must agree on every key name and type.
 */
package com.lorvevo.strideup.submission

import org.json.JSONArray
import org.json.JSONObject

/**
 * Groups are tried top to bottom, so the first match wins: text containing both a place word and a
 * time word gets the place reply. Text that matches nothing, including empty text, gets the
 * generic reply.
 */
internal fun demoReply(text: String, crew: DemoCrew): String = when {
    text.contains("초보") || text.contains("처음") || text.contains("페이스") ->
        "처음이어도 괜찮아요! 대화로 편한 속도를 맞춰 보고, 무리하지 않는 코스로 함께 시작해요."
    text.contains("어디") || text.contains("장소") || text.contains("집결") ->
        "모이는 곳은 ${crew.place}예요. 출발 전에 대화방에서 위치를 한 번 더 맞춰요."
    text.contains("언제") || text.contains("시간") || text.contains("요일") ->
        "이 크루의 러닝 약속은 ${crew.schedule}예요. 편한 시간도 자유롭게 제안해 보세요!"
    text.contains("안녕") || text.contains("반가") ->
        "반가워요! ${crew.name}에 오신 걸 환영해요. 주로 어디에서 달리는지 이야기해 주세요."
    else -> "좋아요! 이렇게 인사도 나누고 러닝 약속도 잡을 수 있어요. 장소나 시간, 처음 참여할 때 궁금한 점도 물어보세요."
}

/**
 * now only dates the two sample runs, so passing a fixed value makes the seed reproducible.
 */
internal fun seedDemo(now: Long = System.currentTimeMillis()): DemoState {
    val crews = listOf(
        DemoCrew("banpo", "반포 선셋 러너스", "서울 서초", "반포한강공원 달빛광장",
            "화·목 저녁 7:30", "한강의 노을을 보며 가볍게 5km. 처음 뛰는 날도 함께해요.", 24),
        DemoCrew("seoulforest", "서울숲 느린 발걸음", "서울 성동", "서울숲 가족마당 입구",
            "토요일 아침 8:00", "말하면서 달릴 수 있는 속도. 러닝 후 커피 한 잔까지!", 18),
        DemoCrew("gwangalli", "광안리 모닝런", "부산 수영", "광안리해수욕장 만남의 광장",
            "일요일 아침 7:00", "바다 옆에서 여는 주말. 걷기와 달리기를 번갈아 즐겨요.", 32),
        DemoCrew("suseong", "수성못 한 바퀴", "대구 수성", "수성못 상화동산",
            "수요일 저녁 8:00", "퇴근 후 부담 없는 한 바퀴. 오늘 기분부터 나눠요.", 16),
    )
    // Each crew gets three messages whose ids are the crew id plus -1 to -3, so they stay unique
    // as long as crew ids do.
    val messages = buildList {
        crews.forEach { crew ->
            add(DemoMessage("${crew.id}-1", crew.id, "민서",
                "처음 오신 분도 편하게 인사해 주세요. 같이 달릴 사람을 찾는 곳이에요!"))
            add(DemoMessage("${crew.id}-2", crew.id, "도윤",
                "저는 천천히 뛰는 편인데 함께해도 될까요?"))
            add(DemoMessage("${crew.id}-3", crew.id, "민서",
                "물론이죠! ${crew.place}에서 만나서 편한 속도로 맞춰요."))
        }
    }
    // Fields not passed here take DemoState's defaults. 86_400_000 ms is one day, so the samples
    // sit one and three days before now: 1800 s for 5.0 km and 1440 s for 3.6 km, both marked as
    // examples.
    return DemoState(
        crews = crews,
        messages = messages,
        runs = listOf(DemoRun("sample-1", now - 86_400_000, 30 * 60, 5.0, true),
            DemoRun("sample-2", now - 3 * 86_400_000L, 24 * 60, 3.6, true)),
    )
}

/**
 * getJSONObject throws if an element is not an object.
 */
private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
private fun array(items: List<JSONObject>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
/**
 * In org.json, putting a null value removes the key, so null fields are left out.
 */
private fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { put(it.first, it.second) } }

/**
 * active is written only when non-null, which matches decode's optJSONObject.
 */
internal fun DemoState.encode(): JSONObject = obj("version" to 1, "welcomed" to welcomed, "name" to name,
    "crews" to array(crews.map { obj("id" to it.id, "name" to it.name, "region" to it.region,
        "place" to it.place, "schedule" to it.schedule, "intro" to it.intro,
        "members" to it.members, "joined" to it.joined, "owned" to it.owned) }),
    "messages" to array(messages.map { obj("id" to it.id, "crew" to it.crewId, "sender" to it.sender,
        "body" to it.body, "mine" to it.mine, "replyTo" to it.replyTo, "pending" to it.pending) }),
    "runs" to array(runs.map { obj("id" to it.id, "at" to it.at, "seconds" to it.seconds,
        "km" to it.km, "example" to it.example) }),
).apply { active?.let { run -> put("active", obj("id" to run.id, "elapsed" to run.elapsed, "paused" to run.paused)) } }

internal fun decode(j: JSONObject): DemoState {
    // check throws IllegalStateException for any version other than 1. Each get call throws
    // JSONException on a missing key or a wrong type, so malformed input fails instead of yielding
    // partial state.
    check(j.getInt("version") == 1)
    // Arguments are positional, so their order must follow DemoState's constructor. A message's
    // crew id is stored under "crew".
    return DemoState(j.getBoolean("welcomed"), j.getString("name"),
        objects(j.getJSONArray("crews")).map { o -> DemoCrew(o.getString("id"), o.getString("name"),
            o.getString("region"), o.getString("place"), o.getString("schedule"), o.getString("intro"),
            o.getInt("members"), o.getBoolean("joined"), o.getBoolean("owned")) },
        objects(j.getJSONArray("messages")).map { o -> DemoMessage(o.getString("id"), o.getString("crew"),
            o.getString("sender"), o.getString("body"), o.getBoolean("mine"), o.getString("replyTo"),
            o.getBoolean("pending")) },
        objects(j.getJSONArray("runs")).map { o -> DemoRun(o.getString("id"), o.getLong("at"),
            o.getInt("seconds"), o.getDouble("km"), o.getBoolean("example")) },
        j.optJSONObject("active")?.let { o ->
            DemoActiveRun(o.getString("id"), o.getInt("elapsed"), o.getBoolean("paused"))
        },
    )
}
