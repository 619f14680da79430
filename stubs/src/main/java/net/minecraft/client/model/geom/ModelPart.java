// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.model.geom;

// A baked model keeps only the layer it was baked from.
public class ModelPart {
    private final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }
}
