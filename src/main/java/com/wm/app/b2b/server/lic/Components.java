/*
 * Keeps registered components in registration order, passes load and clear calls on to each, and
 * collects details only from those that report themselves present.
 */
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Components {
  
  /**
   * Duplicates are allowed; registering a component twice makes it load, clear and report twice.
   */
  private List <ComponentInfo> componentList = new ArrayList<ComponentInfo>();
  
  public Components(){
    
  }
  
  public void registerComponent(ComponentInfo component){
    componentList.add(component);
  }
  
  public void unregisterComponents(){
    componentList.clear();
  }
  
  public List <ComponentInfo> getComponentsPresent(){
    List <ComponentInfo> componentsPresent = new ArrayList<ComponentInfo>();
    
    Iterator <ComponentInfo> iter = componentList.iterator(); 
    while (iter.hasNext()){
      ComponentInfo comp = iter.next();
      if (comp.isComponentPresent()){
        componentsPresent.add(comp);
      }
    }
    return componentsPresent;
  }
  
  public void setComponentInfo() {
    Iterator <ComponentInfo> iter = componentList.iterator(); 
    while (iter.hasNext()){
      ComponentInfo comp = iter.next();
      comp.setComponentInfo();
    }
  }
  
  public void clearComponentInfo() {
    Iterator <ComponentInfo> iter = componentList.iterator(); 
    while (iter.hasNext()){
      ComponentInfo comp = iter.next();
      comp.clearComponentInfo();
    }  
  }
  
  /**
   * Returns a zero-length array, not null, when nothing is present. Components whose details come
   * back null are skipped without shrinking the array, so its tail holds nulls: with three present
   * components where the middle one returns null, the result is {first, third, null}.
   */
  public IData[] getComponentInfo() {
    List <ComponentInfo> components = this.getComponentsPresent();
  
    if ( components == null || components.isEmpty() ){
      return new IData[0];
    }
    
    IData [] data = new IData[components.size()];
    int count = 0;
    Iterator <ComponentInfo> iter = components.iterator(); 

    while (iter.hasNext()){
      ComponentInfo comp = iter.next();
      IData temp = comp.getComponentInfo();
      if ( temp == null )
        continue;

      data[count++] = temp;
    }
    return data;
  }
  
}
