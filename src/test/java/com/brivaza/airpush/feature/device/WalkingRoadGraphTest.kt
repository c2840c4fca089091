package com.brivaza.airpush.feature.device

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class WalkingRoadGraphTest {
    // Three nodes about 111 m apart: 1 -(way 10)- 2 -(way 11)- 3, an L turning north at node 2.
    private val nodes = """
        {"type":"node","id":1,"lat":30.0,"lon":120.0},
        {"type":"node","id":2,"lat":30.0,"lon":120.00115},
        {"type":"node","id":3,"lat":30.001,"lon":120.00115},
        {"type":"node","id":4,"lat":30.001,"lon":120.0}
    """

    // Walkers may not turn from way 10 onto way 11 at node 2.
    private val restriction = """{"type":"relation","id":90,"members":[
        {"type":"way","ref":10,"role":"from"},{"type":"node","ref":2,"role":"via"},
        {"type":"way","ref":11,"role":"to"}],"tags":{"type":"restriction","restriction:foot":"no_left_turn"}}"""

    private fun graph(vararg elements: String): WalkingRoadGraph {
        val file = File.createTempFile("walking-graph", ".json")
        file.deleteOnExit()
        file.writeText("""{"elements":[$nodes,${elements.joinToString(",")}]}""")
        return WalkingRoadGraph.read(file)
    }

    private fun way(id: Int, nodes: String, tags: String = """"highway":"footway"""") =
        """{"type":"way","id":$id,"nodes":[$nodes],"tags":{$tags}}"""

    private fun failureCode(block: () -> Unit): String =
        try {
            block()
            fail("expected a WalkingRouteException")
            ""
        } catch (error: WalkingRouteException) {
            error.code
        }

    @Test
    fun routeFollowsTheRoadsFromSnapToSnap() {
        val route = graph(way(10, "1,2"), way(11, "2,3"))
            .findRoute(WalkingCoordinate(30.00001, 120.00002), WalkingCoordinate(30.00098, 120.00117))
        assertEquals(WalkingCoordinate(30.0, 120.00115), route.points[1])
        assertEquals(3, route.points.size)
        // 109 m east then 109 m north, plus about 1 m off-road at each end.
        assertEquals(220.0, route.distanceMeters, 5.0)
        assertTrue(route.startUnplannedMeters in 0.5..2.0)
        assertTrue(route.destinationUnplannedMeters in 0.5..2.0)
    }

    @Test
    fun disconnectedRoadsHaveNoPath() {
        val roads = graph(way(10, "1,2"), way(11, "3,4"))
        assertEquals("route_no_path", failureCode {
            roads.findRoute(WalkingCoordinate(30.0, 120.0), WalkingCoordinate(30.001, 120.00115))
        })
    }

    @Test
    fun onlyWalkableRoadsCarryTheRoute() {
        // The motorway and the foot=no road end at node 3, yet only way 10 is walkable: node 3 is
        // reached off-road from node 2, and a point a kilometre away snaps to nothing.
        val roads = graph(
            way(10, "1,2"),
            way(11, "2,3", """"highway":"motorway""""),
            way(12, "3,4", """"highway":"residential","foot":"no""""),
        )
        val route = roads.findRoute(WalkingCoordinate(30.0, 120.0), WalkingCoordinate(30.001, 120.00115))
        assertEquals(WalkingCoordinate(30.0, 120.00115), route.points.last())
        assertEquals(111.0, route.destinationUnplannedMeters, 2.0)
        assertEquals("route_snap_too_far", failureCode {
            roads.findRoute(WalkingCoordinate(30.0, 120.0), WalkingCoordinate(30.01, 120.00115))
        })
    }

    @Test
    fun footTurnRestrictionForcesTheDetour() {
        // Square 1-2-3-4; the direct turn from way 10 onto way 11 at node 2 is forbidden for
        // walkers, so 1 -> 3 goes round by node 4.
        val route = graph(way(10, "1,2"), way(11, "2,3"), way(12, "3,4"), way(13, "4,1"), restriction)
            .findRoute(WalkingCoordinate(30.0, 120.0006), WalkingCoordinate(30.0009, 120.00115))
        assertTrue(WalkingCoordinate(30.001, 120.0) in route.points)
    }

    @Test
    fun aDearerArrivalThatMayTurnIsKept() {
        // Node 2 is reached first along way 10, which may not turn onto way 11; the arrival by the
        // diagonal way 13 through node 4 may, and is the only way on to node 3.
        val route = graph(way(10, "1,2"), way(11, "2,3"), way(12, "1,4"), way(13, "4,2"), restriction)
            .findRoute(WalkingCoordinate(30.0, 120.0), WalkingCoordinate(30.0009, 120.00115))
        assertEquals(
            listOf(WalkingCoordinate(30.0, 120.0), WalkingCoordinate(30.001, 120.0), WalkingCoordinate(30.0, 120.00115)),
            route.points.take(3),
        )
    }

    @Test
    fun unreadableRoadDataIsRejected() {
        val file = File.createTempFile("walking-graph", ".json")
        file.deleteOnExit()
        file.writeText("<html>busy</html>")
        assertEquals("route_invalid_road_data", failureCode { WalkingRoadGraph.read(file) })
    }
}
