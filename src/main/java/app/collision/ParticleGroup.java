/*
 * Holds a group of particles packed ten floats each in one array: offsets 1–3 hold the starting
 * position, 4–6 the current one and 7–9 the previous one. ParticleSystem steps each particle from
 * its current and previous positions. Groups chain through next, and constraints and forces read
 * and write the array directly. The attached Cloth components pull particles back into shape when
 * updateComponents runs. render streams the current positions into a cached point command list and
 * then lets each component draw.
 */
package app.collision;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import engine.Camera;

public class ParticleGroup {
    private Cloth[] components;
    public ParticleGroup next;	// linked list
    /**
     * Ten floats per particle; count is the length divided by ten, so any floats past a multiple
     * of ten are ignored.
     */
    public float[] positions;
    public int count;
    public float damping;
    /**
     * One flag per particle, set by floor contact and read by walkers to decide when a particle
     * may be pushed.
     */
    public boolean[] grounded;
    public boolean dirty;
    private boolean active;
    private boolean collidable = false;
    private int[] commandList;

    public ParticleGroup(float[] coords,float damp,Cloth[] sticks) {
        next = null;
        components = sticks;
        positions = coords;
        damping = damp;
        count = coords.length/10;
        grounded = new boolean[count];
        active = true;
        commandList = null;
    }

    public void restorePositions()
    {
        for(int i = 0; i < count; i++)
        {
            // Copying the start position into both current and previous leaves each particle at
            // rest, because the next step carries current minus previous.
            positions[10*i + 4] = positions[10*i + 7] = positions[10*i + 1];
            positions[10*i + 5] = positions[10*i + 8] = positions[10*i + 2];
            positions[10*i + 6] = positions[10*i + 9] = positions[10*i + 3];
            grounded[i] = false;
        }
        /* resets target rest lengths for sticks */
        for(int i = 0; i < components.length; i++)
        {
            // Runs after the positions are restored, so the components work from the starting
            // layout.
            components[i].computeRestLengths();
        }
    }
    /* resets this group and the next one in the chain */
    public void resetChain()
    {
        // Reaches only this group and its immediate successor, not the rest of the chain.
        restorePositions();
        if(next != null)
            next.restorePositions();
    }
    public void savePositions()
    {
        for(int i = 0; i < count;i++)
        {
            // Setting previous equal to current discards each particle's velocity without moving
            // it.
            positions[10*i + 7] = positions[10*i + 4];
            positions[10*i + 8] = positions[10*i + 5];
            positions[10*i + 9] = positions[10*i + 6];
        }
    }
    public void updateComponents()
    {
        /* update all components */
        if(components != null)
        {
            for(int i = 0; i < components.length; i++)
            {
                components[i].satisfyConstraints();
            }
        }
    }

    /* make a copy */
    public ParticleGroup copy()
    {
        ParticleGroup pm = null;
        float[] temp = new float[positions.length];
        for(int i = 0; i < positions.length; i++)
            temp[i] = positions[i];
        // The Cloth array is handed to the new group empty and filled afterwards, because each
        // component copy needs the new group to bind to. The group keeps the array reference, so
        // the later fill is visible. The copy starts active and non-collidable whatever the
        // source's flags.
        Cloth[] ns = new Cloth[components.length];
        pm = new ParticleGroup(temp,damping,ns);
        for(int i = 0; i < components.length; i++)
        {
            ns[i] = components[i].copyFor(pm);
        }
        return pm;
    }

    public boolean isActive()
    {
        return active;
    }
    public void setActive(boolean active)
    {
        this.active = active;
    }
    public boolean isCollidable()
    {
        return collidable;
    }
    public void setCollidable(boolean collidable)
    {
        this.collidable = collidable;
    }

    public void render(Camera c, Graphics3D g3d, Effect3D fx)
    {
        if(commandList == null)
        {
            int i = 0;
            // Sized as two header words, three coordinates per particle, one color per particle
            // and one terminator: for 5 particles, 4*5+3 = 23 words.
            commandList = new int[4*count + 3];
            commandList[i++] = 0xFE000001;
            // The particle count is shifted into bits 16 and up of the primitive header.
            commandList[i++] = 0x01000800 | (count << 16);
            for(int j = 0; j < count; j++)
            {
                commandList[i++] = (int)positions[10*j + 4];
                commandList[i++] = (int)positions[10*j + 5];
                commandList[i++] = (int)positions[10*j + 6];
            }
            for(int j = 0; j < count; j++)
            {
                commandList[i++] = 0xFFFF00;
            }
            commandList[i++] = 0x80000000;
        }
        int j,i = 0;
        // Coordinates are rewritten every frame because the particles move; the headers, colors
        // and terminator are kept from the first build.
        i = 2;//dont overwrite command
        for(j = 0; j < count; j++)
        {
            commandList[i++] = (int)positions[10*j + 4];
            commandList[i++] = (int)positions[10*j + 5];
            commandList[i++] = (int)positions[10*j + 6];
        }
        Texture t = null;
        c.layout.setAffineTrans(c.transform);
        g3d.drawCommandList(t,0,0,c.layout,fx,commandList);
        for(i = 0; i < components.length; i++)
        {
            components[i].draw(c,g3d,fx);
        }
    }
}
