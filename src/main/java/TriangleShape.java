/**
 * A Polygon of three vertices, given one by one or as an array, with kind "triangle".
 */
class TriangleShape extends Polygon {
    public TriangleShape(FixedElement vertex1, FixedElement vertex2, FixedElement vertex3) {
        this(new FixedElement[] {vertex1, vertex2, vertex3});
        kind = "triangle";
    }

    public TriangleShape(FixedElement[] vertices) {
        super(vertices);
        kind = "triangle";
    }
}
