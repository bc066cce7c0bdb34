class SegmentConstraint extends Constraint {
    // Contrainte entre le côté indexA du polygone A et le côté indexB du polygone B
    Polygon polygonA, polygonB;
    int indexA, indexB;

    public SegmentConstraint(Polygon polygA, Polygon polygB, int indexA, int indexB) {
        movable = false;
        polygonA = polygA;
        polygonB = polygB;
        this.indexA = indexA;
        this.indexB = indexB;
        // Side i runs from vertex i to the next; the last side wraps to vertex 0.
        edgeA = new Edge(polygA.vertices[indexA], polygA.vertices[(indexA + 1) % polygA.vertices.length]);
        edgeB = new Edge(polygB.vertices[indexB], polygB.vertices[(indexB + 1) % polygB.vertices.length]);
    }

    /**
     * Valid only when both polygons are valid; the edges are refreshed only then.
     */
    public void update() {
        if (polygonA.valid && polygonB.valid) {
            valid = true;
            updateEdges();
        } else
            valid = false;
    }
}
